/*
 * Gathers the geometry, UV sets, holes and texture names of a batch of derivables into flat arrays
 * plus per-mesh count arrays, then hands them with string tables, attribute maps, resolve-map data
 * and occlusion handles to one native generate call. The constructor does all the gathering, so
 * runGenerate only reads prepared state. Batches are taken from a shared deque: generate polls one
 * and runs it, and its run loop keeps polling further batches on the same thread until the deque
 * is empty, counting down the shared latch once per batch. After the native call, internalRun
 * copies the requested kinds of results back per derivable. Native callbacks carry batch-local
 * shape indices, which are shifted by shapeOffset before they reach the job.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.corebounce.collections.DoubleList;
import org.corebounce.collections.IntList;
import org.corebounce.collections.LongList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DMaterial;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.NativeOutOfMemoryException;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class GenerateSlice extends AbstractCallbacks implements IRunnableWithProgress {

	/**
	 * UV set j is read from vertex attribute j+1 and index array j+1, so any UV data past the
	 * third set is not copied.
	 */
	public static final int UVSETS_COUNT = 3;

	/**
	 * Counts the threads currently inside run. It is incremented on entry and decremented in a
	 * finally block, and getActiveGenerates reads it.
	 */
	private static final AtomicInteger CURRENT_GENERATES = new AtomicInteger();

	/**
	 * Shared by every slice of one batch. getNextSlice assigns it, and internalRun counts it down
	 * exactly once per slice, even when generation throws.
	 */
	CountDownLatch latch;

	/**
	 * Holds the xyz coordinates of all meshes back to back, three doubles per vertex.
	 */
	private final DoubleList vertices = new DoubleList();
	private final IntList indices = new IntList();

	private final DoubleList[] texCoords = new DoubleList[UVSETS_COUNT];
	private final IntList[] tcIndices = new IntList[UVSETS_COUNT];

	/**
	 * Per-face vertex counts of all meshes, concatenated. facePerMeshCounts says how many entries
	 * belong to each mesh.
	 */
	private final IntList vertexPerFaceCounts = new IntList();
	private final IntList holes = new IntList();
	/**
	 * Gets exactly one entry per derivable, 0 when a mesh has no holes, so the concatenated holes
	 * list can be split per mesh.
	 */
	private final IntList holesPerMeshCounts = new IntList();
	private final IntList texturesStartFaces = new IntList();

	/**
	 * Filled in (parent path, name) pairs, two entries per material, and read with stride 2 in
	 * runGenerate.
	 */
	private final List<String> textures = new ArrayList<String>();

	private final int[] texturesPerMesh;
	/**
	 * Stores the number of doubles, not vertices: a mesh with 4 vertices records 12.
	 */
	private final int[] vertexPerMeshCounts;
	private final int[] indicesPerMeshCounts;
	private final int[][] texCoordsPerMeshCounts = new int[UVSETS_COUNT][];
	private final int[][] tcIndicesPerMeshCounts = new int[UVSETS_COUNT][];
	private final int[] facePerMeshCounts;

	protected final IGenerateContext ctx;

	/**
	 * Snapshot of the MegaMap string table, taken after the encoder IDs have been added to it.
	 */
	private final char[] stringChars;
	private final int[] stringStarts;

	/**
	 * MegaMap string IDs of the encoder IDs, at the same positions as encoderIDs and
	 * encoderOptions.
	 */
	private final int encoders[];
	private final String encoderIDs[];
	private final IResource[] shapePrjMap;

	private final MegaString _strings = new MegaString(GenerateSlice.class.getSimpleName());

	/**
	 * Job index of this slice's first shape. It is added to every shape index forwarded to the
	 * job, so with offset 100, slice shape 2 becomes job shape 102.
	 */
	private final int shapeOffset;
	GenerateJob job;

	private IProgressMonitor monitor;

	/**
	 * Last whole percentage passed to the monitor. progress reports only the increase over it.
	 */
	private int completed;

	private Deque<? extends GenerateSlice> slices;

	private final EncoderOptionsList encoderOptions;

	/**
	 * Per slice-local shape index, the CGA error messages already forwarded. It grows lazily in
	 * cgaError.
	 */
	private final ArrayList<Set<String>> is2ErrorsIgnoreMap = new ArrayList<Set<String>>();

	/**
	 * One key per derivable, used only when getGenerateOcclusionSetKey returns 0.
	 */
	private final long[] occlusionSetKeys;

	/**
	 * Builds every native input up front. Per shape it resolves the project, wraps ctx in a
	 * SliceContext and sizes the per-mesh arrays from its derivable count. It then copies each
	 * container, registers the encoders and options in the MegaMap, and finally snapshots the
	 * string table.
	 */
	public GenerateSlice(final GenerateJob job, final IGenerateContext ctx, final int shapeOffset, final IDerivable[] shapes, final MegaMap megaMap, final EncoderOptionsList encoderOptions, final Map<String, Object> encOpts, final long[] occlusionSetKeys) throws CEClientException {
		// The intersector is enabled when there is a renderer and no delegate, or when the
		// delegate asks for it.
		super(job.renderer, (job.delegate == null && job.renderer != null) || (job.delegate != null && job.delegate.useIntersector()), ctx.getCoordSys());
		this.job = job;
		this.shapeOffset = shapeOffset;
		this.shapePrjMap = new IResource[shapes.length];
		this.encoderOptions = encoderOptions;
		this.occlusionSetKeys = occlusionSetKeys;

		// Any failure to resolve a shape's project or RPK aborts construction with
		// STATUS_FILE_NOT_FOUND.
		for (int i = 0; i < shapes.length; i++) {			
			try {
				shapePrjMap[i] = RuleFile.getProjectOrRPK(ctx, shapes[i]);
			} catch (Throwable t) {
				throw new CEClientException(CEClient.Status.STATUS_FILE_NOT_FOUND);
			}
		}
		// A fresh MegaMap is sized for one entry per shape, one per encoder option and one for
		// encOpts. For example, 3 shapes and 2 encoders give 6.
		this.ctx = new SliceContext(ctx, shapes, megaMap == null ? new MegaMap(_strings, shapes.length + encoderOptions.size() + 1 /*shape.encOpts*/, false) : megaMap);

		// Per-mesh arrays are sized from the SliceContext's derivable count, and position i in
		// each of them refers to derivable i.
		texturesPerMesh = new int[this.ctx.getNumDerivables()];
		vertexPerMeshCounts = new int[this.ctx.getNumDerivables()];
		indicesPerMeshCounts = new int[this.ctx.getNumDerivables()];
		facePerMeshCounts = new int[this.ctx.getNumDerivables()];

		for (int i = 0; i < UVSETS_COUNT; i++) {
			texCoordsPerMeshCounts[i] = new int[this.ctx.getNumDerivables()];
			tcIndicesPerMeshCounts[i] = new int[this.ctx.getNumDerivables()];
			texCoords[i] = new DoubleList();
			tcIndices[i] = new IntList();
		}

		for (int i = 0; i < this.ctx.getNumDerivables(); i++) {
			final IDerivable derivable = this.ctx.getDerivables()[i];
			final IC3DGeometryContainer container = derivable.getGeometryContainer();
			// Derivables are visited and their attributes filled only when this slice builds its
			// own MegaMap. A supplied map is used as given.
			if (megaMap == null) {
				if (job.delegate != null) {
					job.delegate.visitDerivable(job, this.ctx.getMM(), derivable);
				}
				derivable.fillAttributes(this.ctx);
			}
			// vertices
			{
				final double[] coords = new double[container.getVertexCount() * 3];
				container.copyVertices(coords, 0, derivable.getOrigin());
				vertices.addAll(coords);
				vertexPerMeshCounts[i] = coords.length;
			}
			// indices
			{
				// Index array 0 holds vertex indices. Arrays 1 to 3 hold the UV indices copied
				// below.
				indices.addAll(container.getIndices()[0]);
				indicesPerMeshCounts[i] = container.getIndices()[0].length;
			}

			// faces
			{
				// Face array 0 holds per-face vertex counts, array 1 texture start faces and array
				// 2 hole data.
				vertexPerFaceCounts.addAll(container.getFaces()[0]);
				facePerMeshCounts[i] = container.getFaces()[0].length;
			}

			if (container.hasHoles()) {
				final int[] holesFaces = container.getFaces()[2];
				holes.addAll(holesFaces);
				holesPerMeshCounts.add(holesFaces.length);
			} else {
				holesPerMeshCounts.add(0);
			}

			if (container.hasTextures()) {
				// textures
				{
					final int[] textureIndices = container.getFaces()[1];
					texturesStartFaces.addAll(textureIndices);
					texturesPerMesh[i] = textureIndices.length;
				}
				// texCoords
				{
					final float[][] vtxAttrs = container.getVertexAttr();
					for (int j = 0; j < UVSETS_COUNT; j++) {
						// Attribute 0 is not a UV set, so UV set j exists only if attribute j+1
						// does. With 2 attributes, only set 0 is copied and sets 1 and 2 get zero
						// counts.
						if (vtxAttrs.length - 1 > j) { // texCoords
							final float[] uvs = vtxAttrs[j + 1];
							// The floats are widened one by one because the lists store doubles.
							final double[] texCoords2 = new double[uvs.length];
							for (int k = 0; k < texCoords2.length; k++) {
								texCoords2[k] = uvs[k];
							}							
							texCoords[j].addAll(texCoords2);
							texCoordsPerMeshCounts[j][i] = uvs.length;
							tcIndices[j].addAll(container.getIndices()[j + 1]);
							tcIndicesPerMeshCounts[j][i] = container.getIndices()[j + 1].length;

						} else {
							texCoordsPerMeshCounts[j][i] = 0;
							tcIndicesPerMeshCounts[j][i] = 0;
						}

					}
				}

				// texture names
				{
					for (final IC3DMaterial region : container.getMaterials()) {
						final String tx = region.getWSTexturePath();
						if (tx == null) {
							// Two entries are always added per material, so the (parent path,
							// name) pairs stay aligned with the stride-2 loop in runGenerate.
							textures.add("");
							textures.add("");
						} else {
							final StringBuilder parentPath = new StringBuilder(tx.length());
							// The name is returned and the parent path is written into the
							// builder. Both are interned before being stored.
							final String name = TextUtilities.getParentPathAndName(tx, parentPath);
							textures.add(TextUtilities.intern(parentPath));
							textures.add(TextUtilities.intern(name));
						}
					}
				}
			} else {
				// Untextured meshes still record zero counts, so every per-mesh array stays
				// aligned by derivable.
				texturesPerMesh[i] = 0;
				for (int j = 0; j < UVSETS_COUNT; j++) {
					texCoordsPerMeshCounts[j][i] = 0; // texCoords
					tcIndicesPerMeshCounts[j][i] = 0; // texCoords
				}

			}
		}

		encoders = new int[encoderOptions.size()];
		encoderIDs = new String[encoders.length];

		// Encoders are registered only if the map has room for all of them plus the encOpts entry.
		// Otherwise encoders stays zero-filled and encoderIDs stays null.
		if (this.ctx.getMM().hasSpace(encoders.length + 1)) {
			for (int i = 0; i < encoders.length; i++) {
				encoderIDs[i] = encoderOptions.get(i).getEncoderInfo().getID();
				encoders[i] = this.ctx.getMM().getOrCreate(encoderIDs[i]);
				this.ctx.getMM().add(encoderOptions.get(i), 1);
			}

			// A null encOpts is replaced by EMPTY_Map, so the encOpts slot is always added when
			// there is space.
			this.ctx.getMM().add(encOpts == null ? EMPTY_Map : encOpts, 1);
		}

		// Taken last, so the snapshot includes every string added above.
		stringChars = this.ctx.getMM().getChars();
		stringStarts = this.ctx.getMM().getStarts();
	}
	
	/**
	 * Returns null when the deque is empty. Otherwise it attaches the shared latch and deque to
	 * the polled slice so that slice's run loop can continue the batch.
	 */
	private static GenerateSlice getNextSlice(CountDownLatch latch, Deque<? extends GenerateSlice> slices) {
		GenerateSlice slice = slices.poll();
		if (slice == null) return null;
		
		slice.latch = latch;
		slice.slices = slices;
		
		return slice;
	}	

	
	/**
	 * Does nothing on an empty deque. Otherwise it runs one slice forked and cancelable, and
	 * reports any throwable to that slice's job instead of propagating it.
	 */
	public static void generate(CountDownLatch latch, Deque<? extends GenerateSlice> slices, IRunnableContext context) throws CEClientException, NativeOutOfMemoryException {
		GenerateSlice slice = getNextSlice(latch, slices);
		if (slice == null) return;
		try {
			context.run(true, true, slice);
			
		} catch (Throwable t) {
			slice.job.setException(slice, t);
		}
	}
	
	/**
	 * Runs the native generate, then handles each requested generate kind in the order
	 * encoderOptions lists them. The finally block counts the latch down once and drops the job
	 * and monitor references.
	 */
	private void internalRun(final IProgressMonitor monitor) {
		try {			
			this.monitor = monitor;
			this.monitor.beginTask(toString(), 100);
			runGenerate();

			for (IDerivable.Generate g : encoderOptions.getGenerates()) {
				switch (g) {

				case RENDER_HANDLE:
					// Clears the picker handle of the derivables listed in editModels, or of all
					// of them when that list is null or empty. For example, editModels {1} clears
					// only derivable 1.
					int[] shapeIDs = encoderOptions.getIntArray(g, "editModels");
					for (int i = 0; i < ctx.getNumDerivables(); i++) {
						if (shapeIDs == null || shapeIDs.length == 0 || ArrayUtilities.contains(shapeIDs, i)) {
							DerivationContext dcx = ctx.getDerivables()[i].getDerivationContext();
							if (dcx instanceof IRenderableDerivationContext) {
								((IRenderableDerivationContext) dcx).setShapePickerHandle(0L);
							}
						}
					}			
					break;

				case GEOMETRY:
					// facePerMeshCounts has one entry per derivable, so this fetches one geometry
					// per derivable and stores it under its job index.
					for (int i = 0; i < facePerMeshCounts.length; i++) {
						job.setGeometries(shapeOffset + i, CEClient._getGeometry(getNativeHandle(), i));
					}			
					break;

				case SHAPE_PICKER_HANDLE:
					for (int i = 0; i < ctx.getNumDerivables(); i++) {
						DerivationContext dcx = ctx.getDerivables()[i].getDerivationContext();
						if (dcx instanceof IRenderableDerivationContext) {
							((IRenderableDerivationContext) dcx).setShapePickerHandle(CEClient._getPickerHandle(getNativeHandle(), i));
						}
					}			
					break;

				case JAVA_SHAPETREE:
					// A failure for one derivable is reported under its job index, and the loop
					// moves on to the next derivable.
					for (int i = 0; i < ctx.getNumDerivables(); i++) {
						try {
							DerivationContext dcx = ctx.getDerivables()[i].getDerivationContext();
							if (dcx!= null) {
								// mirror native shape tree cache management in Java
								Long cacheKey = ctx.getCacheKey();
								// NO_CACHE is used when the context has no cache key.
								long key = cacheKey == null ? ShapeTreesTracker.NO_CACHE : cacheKey;
								// Only the first element of the returned array is used. A null
								// tree is still stored in the tracker.
								ImmutableShapeTree shapeTree = CEClient._getImmutableShapeTree(getNativeHandle(), i)[0];
								if (shapeTree != null) {
									shapeTree.setDerivationContext(dcx);
								}		
								dcx.getOrCreateShapeTreesTracker().setShapeTree(shapeTree, key);
							}
						} catch (Throwable t) {
							job.setException(shapeOffset + i, t);
						}
					}			
					break;

				case SHAPE_RENDER:
					// Bit n of the mask selects the decoration with ordinal n. Mask 5 selects
					// ordinals 0 and 2.
					int mask = encoderOptions.getInt(g, "matBitMask");

					for (int i = 0; i < ctx.getNumDerivables(); i++) {
						DerivationContext dCtx = ctx.getDerivables()[i].getDerivationContext();
						if (dCtx instanceof IRenderableDerivationContext) {
							Long cacheKey = ctx.getCacheKey();
							// Without a cache key, no decoration handle is set and the in-use
							// count is left untouched.
							if (cacheKey != null) {
								for (NativeRender.Decorations d : NativeRender.Decorations.valuesro()) {
									// Shift binds tighter than &, so this tests (1 << ordinal) &
									// mask.
									if ((1 << d.ordinal() & mask) != 0) {
										IRenderableDerivationContext rCtx = (IRenderableDerivationContext) dCtx;
										long handle = CEClient._getShapeRenderHandle(getNativeHandle(), i);
										int[] ids = encoderOptions.getIntArray(g, "shapeIDs");
										// Sorts the array returned by getIntArray in place.
										Arrays.sort(ids);
										rCtx.setDecorationHandle(d, handle, cacheKey, ids);
									}
								}
								// Decremented once per renderable derivable, however many
								// decorations the mask selects.
								dCtx.getOrCreateShapeTreesTracker().decSTInUseCount(cacheKey);
							}
						}
					}			
					break;

				default:
					break;
				}
			}
		} finally {
			latch.countDown();
			this.job = null;
			this.monitor = null;
		}
	}

	@Override
	public void run(final IProgressMonitor monitor) {
		try {			
			CURRENT_GENERATES.incrementAndGet();

			GenerateSlice slice = this;
			
			while(slice != null) {
				slice.internalRun(monitor);
				// This slice keeps its deque reference until the loop ends, because getNextSlice
				// reads this.latch and this.slices on every pass.
				if (slice != this) slice.slices = null;
				slice = getNextSlice(latch, slices);
				
				if (slice != null) {
					monitor.beginTask("", 100);
				}
			}
			monitor.done();
		} finally {
			CURRENT_GENERATES.decrementAndGet();
			this.slices = null;
		}
		
	}

	/**
	 * Turns texture names and projects into resolve-map indexes and prepares the occlusion arrays.
	 * It then makes the single native call, reports a bad status and, in target-set mode, writes
	 * occluder handles back.
	 */
	private void runGenerate() {
		final WSResolveMap ft = WSResolveMap.getDefault();

		// textures holds pairs of (parent path, name) per material
		final int[] textureIndices = new int[this.textures.size()];
		// If either the parent path or the name of a pair cannot be resolved, the whole pair is
		// replaced by an empty parent path and the built-in unknown texture.
		for (int i = 0; i < this.textures.size(); i += 2) {
			final String parentPath = this.textures.get(i);
			final String name = this.textures.get(i + 1);
			if (ft.containsFilename(parentPath) && ft.containsFilename(name)) {
				textureIndices[i + 0] = ft.getFilenameIndex(parentPath);
				textureIndices[i + 1] = ft.getFilenameIndex(name);
			} else {
				textureIndices[i + 0] = ft.getFilenameIndex("");
				textureIndices[i + 1] = ft.getFilenameIndex("builtin:unknowntexture.png");
			}
		}

		final int[] shapePrjMapIndexes = new int[shapePrjMap.length];
		// Gives one resolve-map index per shape, passed to the native call with the encoder IDs.
		for (int i = 0; i < shapePrjMapIndexes.length; i++) {
			shapePrjMapIndexes[i] = ft.getIndex(shapePrjMap[i]);
		}
		
		long targetSetHandle = 0;
		long[] setHandles = null, occluderHandles = null, counts = null;
		
		long occlusionTargetKey = getGenerateOcclusionSetKey();
		// Zero selects per-derivable occlusion set keys. A nonzero key selects a single target
		// set.
		if (occlusionTargetKey == 0) {

			IDerivable[] derivables = ctx.getDerivables();
			assert occlusionSetKeys != null;
			assert derivables.length == occlusionSetKeys.length;

			LongList handles = new LongList();
			occluderHandles = new long[derivables.length];
			counts = new long[derivables.length];

			for(int i=0; i<derivables.length; i++) {
				IDerivable derivable = derivables[i];
				LongList occlusionSetHandles = CEClientOcclusion.getMatchingOcclusionSetHandles(occlusionSetKeys[i]);
				
				occluderHandles[i] = derivable.getOcclusionHandle();
				// A derivable stores -1 for "no handle", which is passed to native code as 0.
				if (occluderHandles[i] == -1L) occluderHandles[i] = 0;

				if (occlusionSetHandles == null) {
					counts[i] = 0;
				} else {
					handles.addAll(occlusionSetHandles);
					counts[i] = occlusionSetHandles.size();
				}
			}

			if (handles.isEmpty()) {
				// When no derivable matched any set, all three occlusion arrays are passed as
				// null.
				occluderHandles = counts = null;
			} else {
				// The set handles of all derivables are concatenated. counts[i] says how many of
				// them belong to derivable i. For example, counts {2, 0, 1} gives three handles, and
				// the first two belong to derivable 0.
				setHandles = (long[]) handles.toSimpleArray();
			}

		} else {
			assert occlusionSetKeys == null;
			// Starts zero-filled and is passed to the native call. The handles are read back
			// below.
			occluderHandles = new long[ctx.getNumDerivables()];
			targetSetHandle = CEClientOcclusion.getOrCreateOcclusionSetHandle(occlusionTargetKey);
		}

		
		// The per-mesh count arrays let the native side split each concatenated array by mesh. The
		// returned int is a CEClient.Status ordinal.
		final int status = CEClient._generate(
				getNativeHandle(), //
				PRTCache.getDefault().getNativeHandle(), 
				stringChars, stringStarts, //
				ft.getFilenameChars(), ft.getFilenameStarts(), //
				//			
				(double[]) vertices._getArray(), (int[]) indices._getArray(), (int[]) vertexPerFaceCounts.toSimpleArray(), //
				(int[]) holes._getArray(), (int[]) holesPerMeshCounts._getArray(), //			
				//
				(double[]) texCoords[0]._getArray(), (double[]) texCoords[1]._getArray(), (double[]) texCoords[2]._getArray(), //
				(int[]) tcIndices[0]._getArray(), (int[]) tcIndices[1]._getArray(), (int[]) tcIndices[2]._getArray(), //
				//
				(int[]) texturesStartFaces._getArray(), textureIndices, //
				//
				texturesPerMesh, //
				vertexPerMeshCounts, indicesPerMeshCounts, //
				//
				texCoordsPerMeshCounts[0], texCoordsPerMeshCounts[1], texCoordsPerMeshCounts[2], //
				tcIndicesPerMeshCounts[0], tcIndicesPerMeshCounts[1], tcIndicesPerMeshCounts[2], //
				facePerMeshCounts, //
				//
				targetSetHandle, //
				setHandles, //
				counts, //
				occluderHandles, //
				//
				(int[]) ctx.getMM().bkeys._getArray(), 
				ctx.getMM().bvals.toPackedByteArray(), 
				ctx.getMM().bcount, 
				(int[]) ctx.getMM().bStarts._getArray(), 
				//
				(int[]) ctx.getMM().ikeys._getArray(), 
				(int[]) ctx.getMM().ivals._getArray(), 
				ctx.getMM().icount,
				(int[]) ctx.getMM().iStarts._getArray(), 
				//
				(int[]) ctx.getMM().dkeys._getArray(), 
				(double[]) ctx.getMM().dvals._getArray(), 
				ctx.getMM().dcount, 
				(int[]) ctx.getMM().dStarts._getArray(), 
				//
				(int[]) ctx.getMM().skeys._getArray(), 
				(int[]) ctx.getMM().svals._getArray(), 
				ctx.getMM().scount, 
				(int[]) ctx.getMM().sStarts._getArray(), 
				//
				ft.getResolveMap(), ft.getProjectResolveMapCount(), //
				//
				shapePrjMapIndexes, encoders);
		
		// The resolve-map flags are updated from the status before it is checked.
		CEClient.updateResolveMapChangedFlags(ft, status);

		// A bad status is reported to the job, but handles are still written back and internalRun
		// still processes the generate kinds.
		if (status != CEClient.Status.STATUS_OK.ordinal()) {
			job.setException(this, new CEClientException(CEClient.Status.valueOf(status)));
		}
		
		// Disposed derivables have any returned handle disposed. Live ones store it, with 0 stored
		// as -1.
		if (occlusionTargetKey != 0) {
			int count = 0;
			for(IDerivable derivable : ctx.getDerivables()) {
				// occluderHandles is read in derivable order after the native call.
				long oHandle = occluderHandles[count++];
				if (derivable.isDisposed()) {
					assert !derivable.hasOcclusionHandle();
					if (oHandle != 0) {
						ThreadSafeDomain.disposeOcclusionHandle(oHandle, occlusionTargetKey);					
					}

				} else {
					if (oHandle == 0) {
						derivable.setOcclusionHandle(-1L, occlusionTargetKey);										
					} else {					
						derivable.setOcclusionHandle(oHandle, occlusionTargetKey);
					}
				}
			}		
		}
	}
	
	/**
	 * Returning 0 selects per-derivable occlusion set keys. An override returning a nonzero key
	 * switches runGenerate to target-set mode.
	 */
	protected long getGenerateOcclusionSetKey() {
		return 0;
	}

	@Override
	public CEClient.Status assetError(final int shapeIndex, final CEClient.CGAErrorLevel level, String key, final String uri, final String message) {
		// Like the other forwarding callbacks, this shifts the slice-local shape index by
		// shapeOffset.
		return job.assetError(shapeOffset + shapeIndex, level, key, uri, message);
	}

	@Override
	public CEClient.Status generateError(final int shapeIndex, final CEClient.Status status, final String message) {
		return job.generateError(shapeOffset + shapeIndex, status, message);
	}
	
	@Override
	public CEClient.Status cgaError(int shapeIndex, int ruleFileIndex, CEClient.CGAErrorLevel errorLevel, int line, int column, String message) {
		
		// each message is reported only once per shape
		CEClient.Status result = CEClient.Status.STATUS_OK;
		// Pads the list with nulls up to shapeIndex. With size 0 and shapeIndex 3, four nulls are
		// added before the set is stored at 3.
		if(is2ErrorsIgnoreMap.size() <= shapeIndex) {
			is2ErrorsIgnoreMap.ensureCapacity(shapeIndex + 1);
			for(int i = is2ErrorsIgnoreMap.size(); i < shapeIndex + 1; i++) {
			    is2ErrorsIgnoreMap.add(i, null); 
			}
		}
		Set<String> ignoreSetForShape = is2ErrorsIgnoreMap.get(shapeIndex);
		if(ignoreSetForShape == null) {
			ignoreSetForShape = new HashSet<String>();
			is2ErrorsIgnoreMap.set(shapeIndex, ignoreSetForShape);
		}
		// Only the first occurrence of a message per shape is forwarded. Repeats return STATUS_OK.
		if(ignoreSetForShape.add(message)) 
			result = job.cgaError(shapeOffset + shapeIndex,ruleFileIndex, errorLevel, line, column, message);
		
		return result;
	}

	@Override
	public CEClient.Status cgaPrint(final int shapeIndex, final int level, final String message) {
		return job.cgaPrint(shapeOffset + shapeIndex, level, message);
	}

	@Override
	public com.esri.prt.clients.ce.AbstractCallbacks.Continuation progress(float percentage) {
		// Without a monitor, only the global cancel count is checked.
		if (monitor == null) {
			if (GenerateJob.CANCEL_COUNT.get() > 0) {
				return Continuation.CANCEL_ASAP;
			}
		} else {
			// Any cancel source marks the slice monitor, job monitor and status flag as canceled,
			// and asks native code to stop.
			if (monitor.isCanceled() || (job.jobMonitor != null && job.jobMonitor.isCanceled())
					|| job.statusCanceled.get() || GenerateJob.CANCEL_COUNT.get() > 0) {
				monitor.done();
				if (job.jobMonitor != null) {
					job.jobMonitor.setCanceled(true);
				}
				job.statusCanceled.set(true);
				return Continuation.CANCEL_ASAP;
			} else {
				// Reports only whole-percent growth. 12.7 then 30.2 gives worked(12) then
				// worked(18). A drop reports nothing but lowers completed, so the regained range
				// is reported again.
				int progress = (int) percentage;
				int delta = Math.max(0, progress - completed);
				completed = progress;
				if (delta > 0) {
					monitor.worked(delta);
					if (job.jobMonitor != null) {
						job.jobMonitor.worked(delta);
					}
					if (job.statusMonitor != null) {
						// Status work accumulates here and the updater is asked to refresh
						// asynchronously.
						job.statusWork.addAndGet(delta);
						job.progressUpdater.asyncExec();
					}
				}
			}
		}
		return Continuation.CONTINUE;
	}

	@Override
	public OutputStream createStream(String encoderID, AbstractCodecInfo.ContentType ct, String fileName, IPRTDelegate.OpenMode mode) throws IOException {
		return job.createStream(encoderID, ct, fileName, mode);
	}

	@Override
	public void closeStream(final OutputStream os, int[] shapeIndices) throws IOException {
		// Shifts the caller's array in place to job indices before forwarding.
		for(int i=0; i<shapeIndices.length; i++) {
			shapeIndices[i] += shapeOffset;
		}
		job.closeStream(os, shapeIndices);
	}

	@Override
	public boolean streamsAlwaysSeekable() {
		return job.streamsAlwaysSeekable();
	}

	@Override
	public void addModel(GenerateJob job, int shapeIndex, long renderHandle, long occluderHandle, C3DBoundingBox bounds) {
		// Calls the job passed in, which shadows the field.
		job.addModel(job, shapeOffset + shapeIndex, renderHandle, occluderHandle, bounds);
	}
	
	@Override
	public void addReadAttributes(GenerateJob job, int shapeIndex, Set<String> readAttributes) {
		job.addReadAttributes(job, shapeOffset + shapeIndex, readAttributes);
	}
	
	@Override
	public String toString() {
		return ctx.getNumDerivables() == 1 ? I18N._1_MODEL.value() : ctx.getNumDerivables() + I18N.MODELS.value();
	}

	@Override
	public double getLayerCoord(int shapeIndex, CoordSelector selector, double x, double y, double z) {
		return job.getLayerCoord(shapeOffset + shapeIndex, selector, x, y, z);
	}

	@Override
	public CEClient.Status cgaReportBool(int shapeIndex, int ruleId, String key, boolean value) {
		return job.cgaReportBool(shapeOffset + shapeIndex, ruleId, key, value);
	}

	@Override
	public CEClient.Status cgaReportFloat(int shapeIndex, int ruleId, String key, double value) {
		return job.cgaReportFloat(shapeOffset + shapeIndex, ruleId, key, value);
	}

	@Override
	public CEClient.Status cgaReportString(int shapeIndex, int ruleId, String key, String value) {
		return job.cgaReportString(shapeOffset + shapeIndex, ruleId, key, value);
	}

	@Override
	public CEClient.Status logStats(final String fileName, int[] shapeIndices, AbstractCodecInfo.ContentType mediaType, final Map<String, Object> stats) {
		// The shape indices are forwarded unshifted, unlike in closeStream.
		return job.logStats(fileName, shapeIndices, mediaType, stats);
	}

	@Override
	public CEClient.Status evalBool(int shapeIndex, int ruleId, String key, boolean value) {
		return job.evalBool(shapeOffset + shapeIndex, ruleId, key, value);
	}

	@Override
	public CEClient.Status evalFloat(int shapeIndex, int ruleId, String key, double value) {
		return job.evalFloat(shapeOffset + shapeIndex, ruleId, key, value);
	}

	@Override
	public CEClient.Status evalString(int shapeIndex, int ruleId, String key, String value) {
		return job.evalString(shapeOffset + shapeIndex, ruleId, key, value);
	}

	@Override
	public CEClient.Status evalBoolArray(int shapeIndex, int ruleId, String key, boolean[] value, int size) {
		return job.evalBoolArray(shapeOffset + shapeIndex, ruleId, key, value, size);
	}

	@Override
	public CEClient.Status evalFloatArray(int shapeIndex, int ruleId, String key, double[] value, int size) {
		return job.evalFloatArray(shapeOffset + shapeIndex, ruleId, key, value, size);
	}

	@Override
	public CEClient.Status evalStringArray(int shapeIndex, int ruleId, String key, String[] value, int size) {
		return job.evalStringArray(shapeOffset + shapeIndex, ruleId, key, value, size);
	}
	
	/**
	 * Number of threads currently inside run.
	 */
	public static int getActiveGenerates() {
		return CURRENT_GENERATES.get();
	}
	
	
}
