/*
 * Stand-in for the host application's scene as a generate context: the root IGenerateContext over a list
 * of shapes, which also serves as their model (the object set the occlusion search looks in).
 */
package standin.host;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IGenerateContext;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

public class Scene implements IGenerateContext, IC3DObjectSetProvider {

	private final Shape[] shapes;
	/** How far apart (in the XZ plane) shapes still see each other in occlusion and context queries. */
	public float neighborhoodDistance = 10;
	private boolean user, object, shape, layers;
	private Long cacheKey;

	public Scene(final Shape... shapes) {
		this.shapes = shapes;
		for (final Shape s : shapes)
			s.setScene(this);
	}

	@Override
	public CoordSys getCoordSys() {
		return CoordSysFactory.getNullProjection();
	}

	/** The rule file info of a workspace path such as /project/rules/a.cga; null when there is none. */
	@Override
	public RuleFileInfo getRuleFileInfo(final String ruleFile) {
		if (ruleFile == null || ruleFile.isEmpty())
			return null;
		final URI uri = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(ruleFile)).getLocationURI();
		return uri == null ? null : CEClient.getRuleFileInfo(uri);
	}

	@Override
	public RuleFileInfo getRuleFileInfo(final RuleFile ruleFile) {
		return ruleFile == null ? null : CEClient.getRuleFileInfo(ruleFile.getLocationURI());
	}

	@Override
	public Collection<IDerivable> findDerivablesWithRule(final IC3DObjectSetProvider model) {
		final List<IDerivable> result = new ArrayList<>();
		for (final Shape s : shapes)
			if (s.getModel() == model && !s.getRuleBase().isEmpty())
				result.add(s);
		return result;
	}

	/** The shapes with a rule whose XZ extent lies within the distance of cur's, not yet in found. */
	@Override
	public Collection<IDerivable> findDerivablesWithRuleInXZNeighborhood(final IDerivable cur,
			final float distance, final Set<IDerivable> found) {
		final C3DBoundingBox a = cur.getBoundingBox();
		final List<IDerivable> result = new ArrayList<>();
		for (final Shape s : shapes) {
			if (s == cur || s.getRuleBase().isEmpty() || found.contains(s))
				continue;
			final C3DBoundingBox b = s.getBoundingBox();
			final double dx = Math.max(0, Math.max(b.getMin()[0] - a.getMax()[0], a.getMin()[0] - b.getMax()[0]));
			final double dz = Math.max(0, Math.max(b.getMin()[2] - a.getMax()[2], a.getMin()[2] - b.getMax()[2]));
			if (Math.hypot(dx, dz) <= distance)
				result.add(s);
		}
		return result;
	}

	@Override
	public float getNeighborhoodDistance(final boolean object, final boolean user) {
		return neighborhoodDistance;
	}

	@Override
	public IDerivable[] getDerivables() {
		return shapes;
	}

	/** No MegaMap of its own: each slice packs the shapes' attributes itself. */
	@Override
	public MegaMap getMM() {
		return null;
	}

	@Override
	public int getNumDerivables() {
		return shapes.length;
	}

	@Override
	public void setUser(final boolean user) {
		this.user = user;
	}

	@Override
	public void setObject(final boolean object) {
		this.object = object;
	}

	@Override
	public void setShape(final boolean shape) {
		this.shape = shape;
	}

	@Override
	public void setLayers(final boolean layers) {
		this.layers = layers;
	}

	@Override
	public void setCacheKey(final Long cacheKey) {
		this.cacheKey = cacheKey;
	}

	@Override
	public boolean user() {
		return user;
	}

	@Override
	public Long getCacheKey() {
		return cacheKey;
	}

	@Override
	public boolean object() {
		return object;
	}

	@Override
	public boolean shape() {
		return shape;
	}

	@Override
	public boolean layers() {
		return layers;
	}

	@Override
	public boolean isCELib(final RuleFile ruleFile) {
		return false;
	}

	@Override
	public String getRuleBase(final IDerivable derivable) {
		return derivable.getRuleBase();
	}

	@Override
	public RuleFile getRuleFile(final IDerivable derivable) {
		final IFile file = ((Shape) derivable).getRuleFile();
		return file == null ? null : new SceneRuleFile(file);
	}

	@Override
	public String getStartRule(final RuleFile ruleFile, final IDerivable derivable) {
		return derivable.getStartRule();
	}

	@Override
	public Collection<ImportedRuleFile> getImports(final RuleFile ruleFile) {
		return Collections.emptyList();
	}

	/**
	 * Packs the shape's attributes as one map: its rule file (by its workspace path, the key the resolve map
	 * knows), start rule, seed and name, then its own attribute values.
	 */
	@Override
	public void fillDerivationAttributes(final RuleFile ruleFile, final MegaMap mm, final IDerivable derivable) {
		if (ruleFile != null)
			mm.add("/ce/rule/ruleFile", getCGBKey(ruleFile));
		mm.add("/ce/rule/startRule", derivable.getStartRule());
		mm.add("/ce/rule/randomSeed", derivable.getSeed());
		mm.add("/ce/rule/name", derivable.toString());
		for (final Map.Entry<String, Object> e : ((Shape) derivable).attributes.entrySet())
			mm.add(e.getKey(), e.getValue());
		mm.close();
	}

	@Override
	public String getCGBKey(final RuleFile ruleFile) {
		return ruleFile.getFullPath().toString();
	}

	@Override
	public String getInvalidStartRule(final IDerivable derivable) {
		return null;
	}
}
