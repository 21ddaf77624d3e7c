/*
 * Declares an object that rule-based derivation runs on, combining attribute sourcing,
 * intersection, workbench display, disposal, export, relocation and promotion to a derivable
 * source. It adds access to its geometry container, rule base, start rule, seed, auto-derive flag
 * and origin. It has calls to ensure, fetch and dispose a DerivationContext, and to set, test,
 * read and dispose an occlusion handle. The nested Generate enum names the outputs a derivation
 * can request and offers preset combinations of them.
 */
package com.esri.prt.clients.ce;

import com.procedural.ceexport.IExportable;

import java.util.EnumSet;

import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.rcp.IDisposable;
import org.eclipse.ui.model.IWorkbenchAdapter;

public interface IDerivable extends IAttributeSourceProvider, IC3DIntersectableObject, IWorkbenchAdapter, IDisposable, IExportable, IC3DRelocatable, IPromoteToDerivableSource {

	/**
	 * Holds the underscore, hyphen and period, followed by every ASCII upper-case and lower-case
	 * letter.
	 */
	public static final String NAME_DELIMITER_CHARACTERS = "_-.ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * Zero differs from OCCLUSIONHANDLE_EMPTY_OCCLUDER (-1), so the two sentinel states can be
	 * told apart.
	 */
	public static final long OCCLUSIONHANDLE_NO_HANDLE = 0; // "default constructed" occluder

	public static final long OCCLUSIONHANDLE_EMPTY_OCCLUDER = -1; // explicitly invalid

	public IC3DGeometryContainer getGeometryContainer();

	public String getRuleBase();

	public void setRuleBase(String ruleBase);

	public String getStartRuleFQ();

	public String getStartRule();

	public void setStartRule(String startRule);

	public int getSeed();

	public void setSeed(int seed);

	public boolean getDeriveAutomatically();

	public void setDeriveAutomatically(boolean deriveAutomatically);

	public void fillAttributes(IGenerateContext generateContext);

	public C3DOrigin<?> getOrigin();

	public void ensureDerivationContext();

	public DerivationContext getDerivationContext();

	public void disposeDerivationContext();

	public IDerivableSource getDerivableSource();

	public void setOcclusionHandle(long nativeHandle, long nativeOccluderHandle);

	public void disposeOcclusionHandle();

	public boolean hasOcclusionHandle();

	public long getOcclusionHandle();

	public boolean isTransient();

	public enum Generate {

		INTERSECTOR_HANDLE,
		RENDER_HANDLE,

		JAVA_SHAPETREE,

		FULL_REPORTS,
		BOUNDING_BOX,

		GEOMETRY,

		ATTRIBUTES,

		SHAPE_RENDER,

		SHAPE_PICKER_HANDLE,

		ATTR_USAGE,
		;

		/**
		 * Equals DERIVE_FOR_RENDER_ONLY plus FULL_REPORTS and ATTR_USAGE.
		 */
		public static final EnumSet<Generate> STD_DERIVE = EnumSet.of(INTERSECTOR_HANDLE, RENDER_HANDLE, BOUNDING_BOX, FULL_REPORTS, ATTR_USAGE);
		public static final EnumSet<Generate> DERIVE_FOR_RENDER_ONLY = EnumSet.of(INTERSECTOR_HANDLE, RENDER_HANDLE, BOUNDING_BOX);
		/**
		 * Equals STD_DERIVE plus ATTRIBUTES.
		 */
		public static final EnumSet<Generate> STD_DERIVE_AND_EVAL = EnumSet.of(INTERSECTOR_HANDLE, RENDER_HANDLE, BOUNDING_BOX, ATTRIBUTES, FULL_REPORTS, ATTR_USAGE);

		/**
		 * Empty set; EnumSet.noneOf still types it to Generate.
		 */
		public static final EnumSet<Generate> NONE = EnumSet.noneOf(Generate.class);
		public static final EnumSet<Generate> EXPORT = EnumSet.of(FULL_REPORTS);
		public static final EnumSet<Generate> FOR_SHAPE_RENDER = EnumSet.of(Generate.SHAPE_RENDER);

		/**
		 * Equals STD_DERIVE plus SHAPE_PICKER_HANDLE and JAVA_SHAPETREE; the set below adds
		 * ATTRIBUTES to it.
		 */
		public static final EnumSet<Generate> STD_DERIVE_SHAPETREE = EnumSet.of(INTERSECTOR_HANDLE, RENDER_HANDLE, SHAPE_PICKER_HANDLE, JAVA_SHAPETREE, BOUNDING_BOX, FULL_REPORTS, ATTR_USAGE);
		public static final EnumSet<Generate> STD_DERIVE_SHAPETREE_EVAL = EnumSet.of(INTERSECTOR_HANDLE, RENDER_HANDLE, SHAPE_PICKER_HANDLE, JAVA_SHAPETREE, ATTRIBUTES, BOUNDING_BOX, FULL_REPORTS, ATTR_USAGE);

		/**
		 * Only GEOMETRY, which none of the other presets here contains.
		 */
		public static final EnumSet<Generate> GEOMETRY_READBACK = EnumSet.of(GEOMETRY);

	}

}
