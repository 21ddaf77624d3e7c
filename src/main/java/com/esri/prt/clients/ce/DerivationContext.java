/*
 * Holds the state of one derivation: the derivable and its origin, the latest reports and read
 * attributes, export offsets and a lazily created tracker of shape trees. Reports, full reports
 * and read attributes sit in AtomicReferences, so they can be replaced and read from different
 * threads. setReports turns a report map into ReportRow entries and can also keep the map itself.
 * Equality and hashing rest only on an object ID fixed at construction. dispose clears the
 * reports, disposes the tracker and drops the derivable; after that getName reports the context as
 * disposed, and shape tree lookups return null, -1 or an empty set.
 */
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.collections.IObjectID;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.IDisposable;
import org.corebounce.script.ScriptMethod;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NativeOutOfMemoryException;
import org.corebounce.util.RegionXFile;
import org.corebounce.util.UUIDGen;

import com.esri.prt.clients.ce.IDerivable.Generate;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;

public class DerivationContext implements IDisposable, IObjectID
{
	public static final boolean DBG = false;

	public static final boolean JSHAPE_TREE_DBG = false;

	private IDerivable derivable;

	/**
	 * These three are null until first set and again after dispose, so their getters can return
	 * null.
	 */
	private AtomicReference<Set<ReportRow>> reports = new AtomicReference<>();
	private AtomicReference<Map<String, List<Object>>> fullReports = new AtomicReference<>();
	private AtomicReference<Set<String>> readAttributes = new AtomicReference<>();

	private boolean disposed;

	/**
	 * Created by getOrCreateShapeTreesTracker. It is null before that call and after dispose, and
	 * the lookups below check for that.
	 */
	protected ShapeTreesTracker shapeTreesTracker = null;

	private UUID uuid;

	private C3DOrigin<?> origin;

	private org.corebounce.math.Vector3D wcLocalExportOffset, wcGlobalExportOffset;

	private Vector3Df rcLocalExportOffset;

	/**
	 * Unique per instance, and the sole basis of equals and hashCode.
	 */
	final private long oid = ClassUtilities.getNewObjectID();

	/**
	 * Shared immutable empty set that setReports stores for an empty report map.
	 */
	private static final Set<ReportRow> NO_REPORTS = Collections.emptySet();

	public DerivationContext(final IDerivable derivable, final C3DOrigin<?> origin)
	{
		this.derivable = derivable;
		this.origin = origin;
	}

	public final boolean isDisposed()
	{
		return disposed;
	}

	public IDerivable getDerivable()
	{
		return derivable;
	}

	/**
	 * The generate job is cancelled before the severe dialog shows the exception message.
	 */
	public static void cancelAndShowLowMemoryDialog(final NativeOutOfMemoryException e)
	{
		GenerateJob.cancel();

		Activator.getDefault().log
				.severeDialog(I18N.OUT_OF_MEMORY_ex_getMessage_WE_STRONGLY_RECOMMEND_TO_DELETE_GENERATED_MODELS_AND_SAVE_THE_CURRENT_SCENE_IMMEDIATELY
						.value(e.getMessage()), e);
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void handlePostShapeTreeGenerationFlags(final EnumSet<Generate> generateFlags, final long generationTime)
	{

	}

	/**
	 * Returns the root associated with the current shape tree
	 */
	public final IShapeTreeNode getShapeTreeRoot()
	{
		final IShapeTree shapeTree = getShapeTree();
		return shapeTree == null ? null : shapeTree.getRoot();
	}

	/**
	 * Returns the stored set itself, or null before setReports and after dispose.
	 */
	public final Collection<ReportRow> getReports()
	{
		return this.reports.get();
	}

	public void setReadAttributes(final Set<String> readAttributes)
	{
		this.readAttributes.set(readAttributes);
	}

	public final Set<String> getReadAttributes()
	{
		return this.readAttributes.get();
	}

	@ScriptMethod(name = "getReports", description = "Get the reports associated with this model.", returnDescription = "Returns the reports as a map of lists.")
	public final Map<String, List<Object>> getFullReports()
	{
		return this.fullReports.get();
	}

	/**
	 * When the offset is set, its component array c is returned, so writes to the result change
	 * the offset. Otherwise a fresh array of zeros is returned.
	 */
	public final double[] getLocalExportOffset()
	{
		final double[] ret = { .0, .0, .0 };
		return wcLocalExportOffset != null ? wcLocalExportOffset.c : ret;
	}

	public final double[] getGlobalExportOffset()
	{
		final double[] ret = { .0, .0, .0 };
		return wcGlobalExportOffset != null ? wcGlobalExportOffset.c : ret;
	}

	public final Vector3Df getRCLocalExportOffset()
	{
		return rcLocalExportOffset;
	}

	/**
	 * Both local offsets are replaced together, and either may be null.
	 */
	public final void setLocalExportOffset(final Vector3D wcLocalOffset, final Vector3Df rcLocalOffset)
	{
		wcLocalExportOffset = wcLocalOffset;
		rcLocalExportOffset = rcLocalOffset;
	}

	public void setGlobalExportOffset(final Vector3D wcGlobalOffset)
	{
		wcGlobalExportOffset = wcGlobalOffset;
	}

	@ScriptMethod(name = "getOffsets", description = "Get the global and local offsets associated with this model.", returnDescription = "Returns the offsets as a tuple of float lists: ([global],[local])")
	public final Tuple2<double[], double[]> getExportOffset()
	{
		final org.corebounce.math.Vector3D global = wcGlobalExportOffset != null ? wcGlobalExportOffset :
				new org.corebounce.math.Vector3D();
		final org.corebounce.math.Vector3D local = wcLocalExportOffset != null ? wcLocalExportOffset :
				new org.corebounce.math.Vector3D();
		return new Tuple2<>(global.c, local.c);
	}

	public void setReports(final Map<String, List<Object>> reports, final boolean full)
	{
		Set<ReportRow> reportsv;

		// Each map entry becomes one ReportRow, e.g. {height: [10.0]} gives a single row keyed
		// height. An empty map becomes the shared NO_REPORTS set.
		if (!reports.isEmpty())
		{
			reportsv = new HashSet<>();

			for (final Entry<String, List<Object>> entry : reports.entrySet())
			{
				final ReportRow row = new ReportRow(entry.getKey(), entry.getValue());
				reportsv.add(row);
			}
		}
		else
		{
			reportsv = NO_REPORTS;
		}

		// The map passed in is stored as is. With full false, the earlier full reports stay.
		if (full)
		{
			this.fullReports.set(reports);
		}

		this.reports.set(reportsv);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj instanceof DerivationContext)
		{
			final DerivationContext tmp = (DerivationContext) obj;

			if (tmp.oid == this.oid)
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Truncating the long ID is consistent with equals, because equal contexts share the same
		// ID.
		return (int) oid;
	}

	public String getName()
	{
		// Format is derivable:ruleBase:startRule.
		return (isDisposed() || derivable == null) ? "<Disposed>" :
				derivable.toString() + ':' + derivable.getRuleBase() + ':' + derivable.getStartRule();
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public UUID getUUID()
	{
		// Created on first call and kept afterwards.
		if (uuid == null)
		{
			uuid = UUIDGen.newUUID();
		}

		return uuid;
	}

	public void setOrigin(final C3DOrigin<?> origin)
	{
		this.origin = origin;
	}

	public C3DOrigin<?> getOrigin()
	{
		return origin;
	}

	public RegionXFile getRegion(final IShapeTreeNode node)
	{
		return null;
	}

	@Override
	public synchronized void dispose()
	{
		// Locks on this, like getOrCreateShapeTreesTracker, so the two never interleave.
		reports.set(null);
		fullReports.set(null);
		readAttributes.set(null);

		if (shapeTreesTracker != null)
		{
			shapeTreesTracker.dispose();
		}

		shapeTreesTracker = null;
		derivable = null;
		disposed = true;
	}

	public boolean hasRenderHandle()
	{
		return false;
	}

	@Override
	public long getObjectID()
	{
		return oid;
	}

	/*********************************************************************
	 * IShapeTree API support
	 *********************************************************************/

	public int getNativeId(final long treeID, final String treeKey)
	{
		// Gives -1 when there is no tracker or no tree with that ID.
		final IShapeTree shapeTree = getShapeTree(treeID);

		if (shapeTree == null)
		{
			return -1;
		}

		return shapeTree.getNativeId(treeKey);
	}

	public Set<IShapeTreeNode> getFromNativeIDs(final long treeID, final int[] nativeIDs)
	{
		final Set<IShapeTreeNode> ret = new HashSet<>();
		final IShapeTree shapeTree = getShapeTree(treeID);

		if (shapeTree == null)
		{
			return ret;
		}

		// IDs without a matching node are skipped, and duplicates collapse in the set, so the
		// result can be smaller than the array.
		for (int i = 0; i < nativeIDs.length; i++)
		{
			final IShapeTreeNode selected = shapeTree.findNativeId(nativeIDs[i]);

			if (selected != null)
			{
				ret.add(selected);
			}
		}

		return ret;
	}

	public IShapeTree getShapeTree(final long treeID)
	{
		if (shapeTreesTracker == null)
		{
			return null;
		}

		return shapeTreesTracker.getShapeTree(treeID);
	}

	public IShapeTree getShapeTree()
	{
		if (shapeTreesTracker == null)
		{
			return null;
		}

		return shapeTreesTracker.getCurrentShapeTree();
	}

	public synchronized ShapeTreesTracker getOrCreateShapeTreesTracker()
	{
		if (shapeTreesTracker == null)
		{
			// After dispose this builds a new tracker with a null derivable.
			shapeTreesTracker = new ShapeTreesTracker(derivable);
		}

		return shapeTreesTracker;
	}
}
