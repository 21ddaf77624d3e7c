/*
 * Stand-in for the host application's scene shape: an IDerivable over a polygon mesh, with its rule file,
 * start rule, seed and attributes. It is its own IDerivableSource.
 */
package standin.host;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.IC3DMaterial;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;

import com.esri.prt.clients.ce.CEClientOcclusion;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IGenerateContext;
import com.esri.prt.clients.ce.ThreadSafeDomain;

public class Shape implements IDerivable, IDerivableSource {

	private final String name;
	private final float[] vertices;
	private final C3DGeometryData<IC3DMaterial> mesh;
	private final UUID uuid = UUID.randomUUID();
	private final C3DOrigin<?> origin = new C3DOrigin<>();
	/** The shape's own attribute values; they override the rule file's. */
	public final Map<String, Object> attributes = new LinkedHashMap<>();
	private IFile ruleFile;
	private String startRule;
	private int seed;
	private long variant;
	private Scene scene;
	private DerivationContext derivationContext;
	private long occlusionHandle = OCCLUSIONHANDLE_NO_HANDLE, occlusionSetKey;
	private boolean deriveAutomatically, disposed;

	/** A shape over a polygon mesh: vertices x,y,z, the vertex indices of each face, the faces' sizes. */
	public Shape(final String name, final float[] vertices, final int[] indices, final int[] faceCounts) {
		this.name = name;
		this.vertices = vertices;
		mesh = new C3DGeometryData<>(vertices, null, indices, null, faceCounts, null, new int[] { 0 },
				new IC3DMaterial[0]);
	}

	/** A rectangle in the XZ plane (y = 0) from (x, z) of the given width and depth: one face. */
	public static Shape rectangle(final String name, final float x, final float z, final float width, final float depth) {
		return new Shape(name, new float[] { x, 0, z, x + width, 0, z, x + width, 0, z + depth, x, 0, z + depth },
				new int[] { 0, 1, 2, 3 }, new int[] { 4 });
	}

	public void setRuleFile(final IFile ruleFile, final String startRule) {
		this.ruleFile = ruleFile;
		this.startRule = startRule;
	}

	public IFile getRuleFile() {
		return ruleFile;
	}

	void setScene(final Scene scene) {
		this.scene = scene;
	}

	public void setVariant(final long variant) {
		this.variant = variant;
	}

	@Override
	public String toString() {
		return name;
	}

	/* IDerivable */

	@Override
	public IC3DGeometryContainer getGeometryContainer() {
		return mesh;
	}

	@Override
	public String getRuleBase() {
		return ruleFile == null ? "" : ruleFile.getFullPath().toString();
	}

	@Override
	public void setRuleBase(final String ruleBase) {
		ruleFile = ruleBase == null || ruleBase.isEmpty() ? null
				: org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path(ruleBase));
	}

	@Override
	public String getStartRuleFQ() {
		return startRule;
	}

	@Override
	public String getStartRule() {
		return startRule;
	}

	@Override
	public void setStartRule(final String startRule) {
		this.startRule = startRule;
	}

	@Override
	public int getSeed() {
		return seed;
	}

	@Override
	public void setSeed(final int seed) {
		this.seed = seed;
	}

	@Override
	public boolean getDeriveAutomatically() {
		return deriveAutomatically;
	}

	@Override
	public void setDeriveAutomatically(final boolean deriveAutomatically) {
		this.deriveAutomatically = deriveAutomatically;
	}

	@Override
	public void fillAttributes(final IGenerateContext ctx) {
		ctx.fillDerivationAttributes(ctx.getRuleFile(this), ctx.getMM(), this);
	}

	@Override
	public C3DOrigin<?> getOrigin() {
		return origin;
	}

	@Override
	public void ensureDerivationContext() {
		if (derivationContext == null)
			derivationContext = new RenderableContext(this);
	}

	@Override
	public DerivationContext getDerivationContext() {
		return derivationContext;
	}

	@Override
	public void disposeDerivationContext() {
		if (derivationContext != null)
			derivationContext.dispose();
		derivationContext = null;
	}

	@Override
	public IDerivableSource getDerivableSource() {
		return this;
	}

	/** Holds the occluder handle the generate gave it in the set of that key, and keeps the set in use. */
	@Override
	public void setOcclusionHandle(final long nativeHandle, final long occlusionSetKey) {
		disposeOcclusionHandle();
		occlusionHandle = nativeHandle;
		this.occlusionSetKey = occlusionSetKey;
		CEClientOcclusion.addHandleTracking(occlusionSetKey);
	}

	/** Hands its occluder handle back for disposal at the next generate and releases its set. */
	@Override
	public void disposeOcclusionHandle() {
		if (occlusionHandle == OCCLUSIONHANDLE_NO_HANDLE)
			return;
		ThreadSafeDomain.disposeOcclusionHandle(occlusionHandle, occlusionSetKey);
		CEClientOcclusion.removeHandleTracking(occlusionSetKey);
		occlusionHandle = OCCLUSIONHANDLE_NO_HANDLE;
	}

	@Override
	public boolean hasOcclusionHandle() {
		return occlusionHandle != OCCLUSIONHANDLE_NO_HANDLE;
	}

	@Override
	public long getOcclusionHandle() {
		return occlusionHandle;
	}

	@Override
	public boolean isTransient() {
		return false;
	}

	@Override
	public void dispose() {
		disposeDerivationContext();
		disposeOcclusionHandle();
		disposed = true;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	/* IC3DIntersectableObject: the shape's own mesh */

	@Override
	public C3DBoundingBox getBoundingBox() {
		return new C3DBoundingBox(vertices);
	}

	@Override
	public boolean getIntersection(final C3DContext context, final float[] selectParams,
			final IC3DIntersectableObject.IntersectionMode mode, final Collection<IC3DIntersectableObject> result) {
		return false;
	}

	@Override
	public boolean getRayIntersection(final C3DContext context, final float[] selectParams,
			final IC3DIntersectableObject.IntersectionModeRay mode, final Vector3Df near, final Vector3Df far,
			final IC3DIntersectableObject.RayIntersectionResult result) {
		return false;
	}

	@Override
	public boolean intersectsRay(final Vector3Df origin, final Vector3Df dir) {
		return org.corebounce.lib3d2.C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, dir);
	}

	@Override
	public int getFaceCount() {
		return mesh.getFaces()[0].length;
	}

	/* IAttributeSourceProvider, IAttributeObject, IWorkbenchAdapter: nothing to show */

	@Override
	public int getNumAttributeLists() {
		return 0;
	}

	@Override
	public String getAttributeListLabel(final int i) {
		return null;
	}

	@Override
	public ListAdapter<? extends IAttributeSourceRow> getAttributeList(final int i) {
		return null;
	}

	@Override
	public ListAdapter<? extends IAttributeSourceRow> getAttributeListForInspector(final int i) {
		return null;
	}

	@Override
	public Vector3Df getSamplingPosXZ() {
		final C3DBoundingBox box = getBoundingBox();
		return new Vector3Df((box.getMin()[0] + box.getMax()[0]) / 2, 0, (box.getMin()[2] + box.getMax()[2]) / 2);
	}

	@Override
	public int getSubObjId() {
		return 0;
	}

	@Override
	public Object getContainer() {
		return scene;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	@Override
	public Object[] getChildren(final Object o) {
		return new Object[0];
	}

	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		return null;
	}

	@Override
	public String getLabel(final Object o) {
		return name;
	}

	@Override
	public Object getParent(final Object o) {
		return scene;
	}

	/* IDerivableSource */

	@Override
	public IDerivable[] getDerivables(final boolean result) {
		return new IDerivable[] { this };
	}

	@Override
	public void setDerivables(final IDerivable[] derivables) {
	}

	@Override
	public Object getModel() {
		return scene;
	}

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public Object getColorKey() {
		return null;
	}

	@Override
	public C3DColor getUserColor() {
		return null;
	}

	@Override
	public C3DColor getPaletteColor() {
		return null;
	}

	@Override
	public float[] packLayerAndVariant() {
		return new float[] { 0, variant };
	}

	@Override
	public long getVariant() {
		return variant;
	}
}
