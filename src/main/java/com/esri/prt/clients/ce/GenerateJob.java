/*
 * Runs a rule-based generation over the derivable shapes of a context in two phases. First,
 * occluder slices derive the neighbouring shapes that occlusion or context queries need; then
 * generate slices derive every shape. Each phase is drained by parallel worker jobs while an
 * occlusion-set lock is held. The constructor must run on the SWT thread: it builds both slice
 * queues, sets up optional status-line progress and locks the renderer. During the run, native
 * callbacks store eval results, reports and errors in this object or forward them to the delegate.
 * Getters block on a latch until done() releases it; generateExit then runs cleanup synchronously
 * on the SWT thread.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.JobUtilities;
import org.corebounce.threads.RunnableContextJob;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.ui.SWTAsyncExecOnce;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NativeOutOfMemoryException;
import org.corebounce.util.StopWatch;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Acts both as the runnable given to a JFace runnable context and as the callback target for every
 * slice, so all per-shape results for one run gather here.
 */
public class GenerateJob extends FileCallbacks implements IRunnableWithProgress {

	private static final boolean DBG = false;

	/**
	 * Key removed from every eval result map in generateExit whenever an attribute-eval encoder is
	 * among the encoders.
	 */
	public static final String INVALID = "#EVAL_INVALID#";

	/**
	 * Upper bound on the number of shapes per slice; sliceSize never returns more than this.
	 */
	private final static int SLICE_SIZE = 32;

	/**
	 * Job group shared by every worker job that runSlices starts.
	 */
	public static final JobUtilities.JobGroup CGA_GROUP = new JobUtilities.JobGroup();

	/**
	 * Statuses that generateError reports as OK without logging anything.
	 */
	public static final EnumSet<CEClient.Status> STATUS_WHITELIST = EnumSet.of(CEClient.Status.STATUS_OK,
			CEClient.Status.STATUS_NO_RULEFILE);

	/**
	 * cancel() sets this to the number of runs in progress; run() resets it to 0 when it starts.
	 */
	public static final AtomicInteger CANCEL_COUNT = new AtomicInteger();

	/**
	 * Incremented when run() starts its work and decremented in its finally block, so it counts
	 * runs in progress across all jobs.
	 */
	private static final AtomicInteger NUM_GENERATES = new AtomicInteger();

	/**
	 * Static, so only one job at a time drives the status-line monitor; progressUpdater acquires
	 * it with tryLock and generateExit releases it.
	 */
	private static final Lock PROGRESS_LOCK = new ReentrantLock();

	/**
	 * Set only by the thread that acquired PROGRESS_LOCK, so generateExit unlocks exactly once for
	 * each lock.
	 */
	private boolean hasProgressLock;

	/**
	 * ONLY means the attribute-eval encoder is the sole encoder, which silences generateError
	 * logging; ONE_OF_MANY means it is one of several. Any value other than NONE removes INVALID
	 * entries at exit.
	 */
	private enum AttrEncoderSetup {
		NONE, ONLY, ONE_OF_MANY
	}

	/**
	 * Slices for neighbour shapes that need occlusion data; drained concurrently by the worker
	 * jobs of the first phase.
	 */
	private final Deque<OccludersSlice> occluderSlices = new LinkedBlockingDeque<>();

	/**
	 * Slices covering every derivable shape; drained in the second phase after the occluder phase
	 * has finished.
	 */
	private final Deque<GenerateSlice> generateSlices = new LinkedBlockingDeque<>();

	/**
	 * Allocated on the first setGeometries call and indexed by derivable number; stays null if no
	 * slice stored geometry.
	 */
	private MeshWrapper[][] geometries;

	/**
	 * Sized numDerivables + 2: slots 0 to n-1 belong to shapes, slot n to job-wide failures and
	 * slot n+1 to slices with a nonzero occlusion key. With 3 shapes, slots 3 and 4 are the extra
	 * ones.
	 */
	private Throwable[] exceptions;

	private final IGenerateContext ctx;

	/**
	 * Released by done() or by generateExit; every result getter waits on it.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);

	public IProgressMonitor jobMonitor;

	public IProgressMonitor statusMonitor;

	/**
	 * Sticky cancel flag: once the status monitor reports cancel, progressUpdater keeps
	 * re-applying it to the monitor.
	 */
	public final AtomicBoolean statusCanceled = new AtomicBoolean();

	/**
	 * Ensures generateEnd and generateExit run once, even though done() can be reached from
	 * several paths.
	 */
	private final AtomicBoolean generateEnded = new AtomicBoolean();

	/**
	 * Work units added from worker threads in addModel; progressUpdater drains them with
	 * getAndSet(0) on the SWT thread.
	 */
	public final AtomicInteger statusWork = new AtomicInteger();

	/**
	 * Counts every generateError call, including those forwarded to the delegate or treated as OK.
	 */
	private final AtomicInteger generateErrorsCount = new AtomicInteger();

	public final IPRTDelegate delegate;

	private final IFile sceneFile;

	private AttrEncoderSetup attrEncoderSetup = AttrEncoderSetup.NONE;

	public SWTAsyncExecOnce progressUpdater;

	/**
	 * Reports per shape number, each key holding every value reported in order; accessed while
	 * synchronized on this map.
	 */
	private final SortedIntMap<Map<String, List<Object>>> shapeReports = new SortedIntMap<>();

	/**
	 * Eval results per shape number; may be seeded with caller maps, which then receive the
	 * results directly.
	 */
	private final SortedIntMap<Map<String, Object>> evalResults = new SortedIntMap<>();

	private final SortedIntMap<Set<String>> readAttributes = new SortedIntMap<>();

	/**
	 * Shared instances returned when a shape has no reports or read attributes, so callers never
	 * get null.
	 */
	static final Map<String, List<Object>> NO_REPORTS = new HashMap<>();

	static final Set<String> NO_READ_ATTRS = new HashSet<>();

	public GenerateJob(IGenerateContext ctx, EncoderOptionsList ops, Map<String, Object> attrs, File assetsDir) throws Exception {
		this((IPRTDelegate) null, ctx, ops, attrs, assetsDir);
	}

	public GenerateJob(IPRTDelegate delegate, IGenerateContext ctx, EncoderOptionsList ops, Map<String, Object> attrs,
			File assetsDir) throws Exception {
		this(delegate, (NativeRender) null, ctx, ops, attrs, assetsDir);
	}

	public GenerateJob(IGenerateContext ctx, EncoderOptionsList ops, Map<String, Object>[] mapAttrs) throws Exception {
		// No renderer, no delegate, no progress display; the given maps are seeded as the result
		// maps of shapes 0..n-1.
		this((IPRTDelegate) null, (NativeRender) null, ctx, ops, null, null, mapAttrs, false);
	}

	public GenerateJob(IGenerateContext ctx, NativeRender renderer, EncoderOptionsList ops, Map<String, Object> attrs,
			boolean showProgress) throws Exception {
		// EMPTY_MapA seeds no result maps; the caller chooses whether progress is shown.
		this((IPRTDelegate) null, renderer, ctx, ops, attrs, null, EMPTY_MapA, showProgress);
	}

	public GenerateJob(IPRTDelegate delegate, NativeRender renderer, IGenerateContext ctx, EncoderOptionsList ops,
			Map<String, Object> attrs, File assetsDir) throws Exception {
		this(delegate, renderer, ctx, ops, attrs, assetsDir, EMPTY_MapA, true);
	}

	/**
	 * Every other constructor ends here; it must be called on the SWT thread because it touches
	 * the status line.
	 */
	public GenerateJob(IPRTDelegate delegate, NativeRender renderer, IGenerateContext ctx, EncoderOptionsList ops,
			Map<String, Object> attrs, File assetsDir, Map<String, Object>[] mapAttrs, boolean showProgress)
			throws Exception {
		// The intersector is used when a renderer is given without a delegate, or when the
		// delegate asks for one.
		super(renderer, (delegate == null && renderer != null) || (delegate != null && delegate.useIntersector()),
				ctx.getCoordSys(), assetsDir);
		if (!EXE.isSWTThread())
			throw new IllegalThreadStateException("must be called on SWT thread");
		StopWatch sw = null;
		this.ctx = ctx;
		exceptions = new Throwable[ctx.getNumDerivables() + 2];
		this.delegate = delegate;
		sceneFile = delegate == null ? null : delegate.getSceneOrRuleFile();
		// getAttributes returns these same maps later, so eval callbacks for shape i write
		// straight into mapAttrs[i].
		for (int i = 0, mapAttrsCount = mapAttrs.length; i < mapAttrsCount; i++)
			evalResults.put(i, mapAttrs[i]);
		// Scans the encoders from the end and stops at the first attribute-eval encoder; the count
		// decides between ONLY and ONE_OF_MANY.
		for (int i = ops.size(); --i >= 0;)
			if ("com.esri.prt.core.AttributeEvalEncoder".equals(ops.get(i).getEncoderInfo().getID())) {
				attrEncoderSetup = (ops.size() == 1 ? AttrEncoderSetup.ONLY : AttrEncoderSetup.ONE_OF_MANY);
				break;
			}
		// The delegate sees the encoder options before any slice is built.
		generateInit(this, ops);
		addOccluderSlices(ops, attrs, sw);
		addGenerateSlices(ops, attrs);
		// The status-line monitor is used only when progress is requested and a workbench status
		// line exists; otherwise progressUpdater stays null.
		final IStatusLineManager slm = WorkbenchUtilities.getStatusLineManager();
		if (showProgress && slm != null) {
			statusMonitor = slm.getProgressMonitor();
			if (statusMonitor != null) {
				slm.setCancelEnabled(true);
				slm.setErrorMessage(null);
				slm.update(true);
				progressUpdater = new SWTAsyncExecOnce() {
					boolean firstTime = true;

					@Override
					public void runOnSWTThread() {
						// Another job holding the lock makes this updater do nothing; once
						// acquired, the lock is kept until generateExit.
						if (hasProgressLock || PROGRESS_LOCK.tryLock()) {
							hasProgressLock = true; // needed to prevent number of calls to PROGRESS_LOCK.unlock()
													// ever exceeding number of calls to PROGRESS_LOCK.lock()
							if (statusMonitor != null) {
								// beginTask is called only once, on the first update, with the
								// total from getTotalWork.
								if (firstTime) {
									statusMonitor.beginTask(getProgressLabel(), getTotalWork());
									slm.setMessage(getProgressLabel());
									firstTime = false;
								}
								final int statusWorked = statusWork.getAndSet(0);
								if (statusWorked > 0) {
									statusMonitor.worked(statusWorked);
								}
								// Cancel travels both ways: a monitor cancel sets the flag, and a
								// set flag re-marks the monitor.
								if (statusMonitor.isCanceled())
									statusCanceled.set(true);
								if (statusCanceled.get())
									statusMonitor.setCanceled(true);
							}
						}
					}
				};
			} else
				progressUpdater = null;
		} else
			progressUpdater = null;
		// The renderer stays locked until generateExit unlocks it on the SWT thread.
		if (renderer != null)
			renderer.lock();
	}

	/**
	 * Groups shapes that have a rule base by rule, turns each rule's info into a Query, collects
	 * matching neighbours within the query radius, and enqueues the neighbours that have no
	 * occlusion handle yet as slices, one set of slices per occlusion set key.
	 */
	private void addOccluderSlices(final EncoderOptionsList ops, final Map<String, Object> attrs, final StopWatch sw)
			throws CEClientException {
		final Map<String, List<IDerivable>> rb2shapes = new HashMap<>();
		int shapesWithOcclusion = 0;
		for (final IDerivable shape : ctx.getDerivables()) {
			final String rule = ctx.getRuleBase(shape);
			if (rule.isEmpty())
				continue;
			// With a renderer, every shape that has a rule is prepared for derivation here,
			// whether or not it needs a query.
			if (renderer != null) {
				shape.setDeriveAutomatically(true);
				shape.ensureDerivationContext();
			}
			List<IDerivable> shapes = rb2shapes.get(rule);
			if (shapes == null) {
				shapes = new ArrayList<>(ctx.getNumDerivables());
				rb2shapes.put(rule, shapes);
			}
			shapes.add(shape);
			++shapesWithOcclusion;
		}
		assert shapesWithOcclusion == 0 == rb2shapes.isEmpty();
		if (rb2shapes.isEmpty())
			return;
		final Map<IDerivable, Query> shapes2Query = new IdentityHashMap<>(shapesWithOcclusion);
		final Query mergedQuery = new Query();
		// Identity comparison: only the shared CEClient.ATTRIBUTES_ENCODER list counts as
		// attribute evaluation.
		final boolean isAttrEnc = ops == CEClient.ATTRIBUTES_ENCODER;
		for (final Map.Entry<String, List<IDerivable>> rb2shape : rb2shapes.entrySet()) {
			final RuleFileInfo ruleInfo = ctx.getRuleFileInfo(rb2shape.getKey());
			if (ruleInfo == null)
				continue;
			// A rule without any occlusion or context query contributes no shapes.
			final Query query = new Query(ruleInfo.hasUnlabeledOcclusionQuery(isAttrEnc),
					ruleInfo.hasLabeledOcclusionQuery(isAttrEnc), ruleInfo.hasLabeledContextQuery(isAttrEnc));
			if (query.isEmpty())
				continue;
			for (final IDerivable shape : rb2shape.getValue())
				shapes2Query.put(shape, query);
			// The merged query is the OR of all rule queries; it only decides whether the
			// unbounded-radius branch applies.
			mergedQuery.or(query);
		}
		assert shapes2Query.isEmpty() == mergedQuery.isEmpty();
		if (shapes2Query.isEmpty())
			return;
		// The model is taken from an arbitrary shape that has a query, and all shapes with a rule
		// in that model are the candidate pool.
		final IC3DObjectSetProvider model = (IC3DObjectSetProvider) shapes2Query.keySet().iterator().next().getDerivableSource().getModel();
		final Collection<IDerivable> shapes = ctx.findDerivablesWithRule(model);
		// With at most one shape there can be no neighbours.
		if (shapes.size() <= 1)
			return;
		final Set<IDerivable> neighborShapes = new IdentityHashSet<>(shapes2Query.size() * 2);
		final float occlR = ctx.getNeighborhoodDistance(true, false);
		final float ctxR = ctx.getNeighborhoodDistance(false, true);
		// If the largest needed radius is unbounded, every shape is a candidate, so the spatial
		// search is skipped. Shapes already found are removed before each filter pass, and the
		// loop stops once every shape is a neighbour.
		if (Math.max(mergedQuery.usesOcclusion() ? occlR : 0, mergedQuery.usesContext() ? ctxR : 0) >= Float.MAX_VALUE) {
			final Set<IDerivable> neighborsCandidate = new HashSet<>(shapes);
			for (final Map.Entry<IDerivable, Query> entry : shapes2Query.entrySet()) {
				final IDerivable shape = entry.getKey();
				final Query query = entry.getValue();
				assert !query.isEmpty();
				final long qkey = CEClientOcclusion.getOcclusionSetKey(shape);
				neighborsCandidate.removeAll(neighborShapes);
				filterNeighbors(neighborShapes, ctx, neighborsCandidate, query, qkey, shape);
				if (neighborShapes.size() == shapes.size())
					break;
			}
		} else
			for (final Map.Entry<IDerivable, Query> entry : shapes2Query.entrySet()) {
				final IDerivable shape = entry.getKey();
				final Query query = entry.getValue();
				assert !query.isEmpty();
				// Radius per shape: with occlR 10 and ctxR 50, an occlusion-only query gives 10,
				// and any context query gives 50.
				final float R = Math.max(query.usesOcclusion() ? occlR : 0, query.usesContext() ? ctxR : 0);
				assert R < Float.MAX_VALUE;
				final Collection<IDerivable> neighborsCandidate = ctx.findDerivablesWithRuleInXZNeighborhood(shape, R,
						neighborShapes);
				final long qkey = CEClientOcclusion.getOcclusionSetKey(shape);
				filterNeighbors(neighborShapes, ctx, neighborsCandidate, query, qkey, null);
				if (neighborShapes.size() == shapes.size())
					break;
			}
		if (neighborShapes.isEmpty())
			return;
		// s2n groups neighbours by occlusion set key; shapes that already hold an occlusion handle
		// need no occluder generation.
		final Map<Long, List<IDerivable>> s2n = new HashMap<>();
		for (final IDerivable shape : neighborShapes) {
			if (shape.hasOcclusionHandle())
				continue;
			final Long qkey = CEClientOcclusion.getOcclusionSetKey(shape);
			List<IDerivable> shapeGroup = s2n.get(qkey);
			if (shapeGroup == null) {
				shapeGroup = new ArrayList<>(neighborShapes.size());
				s2n.put(qkey, shapeGroup);
			}
			shapeGroup.add(shape);
		}
		if (s2n.isEmpty())
			return;
		for (final Map.Entry<Long, List<IDerivable>> occlusionGroup : s2n.entrySet()) {
			final List<IDerivable> shapeGroup = occlusionGroup.getValue();
			final int c = shapeGroup.size();
			// s advances by the slice size and shape by the real chunk, so the last chunk may be
			// smaller: 70 shapes at size 32 give 32, 32 and 6.
			for (int nshapes = sliceSize(c, false), s = 0, shape = 0; s < c; s += nshapes) {
				final int chunkSize = Math.min(nshapes, c - shape);
				final IDerivable[] shapeChunk = new IDerivable[chunkSize];
				for (int i = 0; i < chunkSize; ++i)
					shapeChunk[i] = shapeGroup.get(shape + i);
				occluderSlices
						.add(new OccludersSlice(this, ctx, shapeChunk, attrs, occlusionGroup.getKey()));
				shape += chunkSize;
			}
		}
	}

	/**
	 * Adds to neighbors each shape from src whose occlusion key matches qkey, skipping the given
	 * shape itself. When the query uses no unlabeled occlusion, it also requires a labelled rule
	 * file.
	 */
	private static void filterNeighbors(final Set<IDerivable> neighbors, final IGenerateContext ctx,
			final Collection<IDerivable> src, final Query query, final long qkey, final IDerivable shape) {
		final boolean needLabel = !query.usesUnlabeled();
		for (final IDerivable n : src)
			if (CEClientOcclusion.queryKeyMatchesOcclusionSetKey(qkey, CEClientOcclusion.getOcclusionSetKey(n))) {
				if (n == shape)
					continue;
				if (needLabel) {
					final RuleFileInfo ruleInfo = ctx.getRuleFileInfo(n.getRuleBase());
					if (ruleInfo == null || !ruleInfo.hasLabel())
						continue;
				}
				neighbors.add(n);
			}
	}

	/**
	 * Without a renderer, one slice starting at shape 0 covers all shapes; with a renderer, shapes
	 * are split into consecutive chunks whose start index is passed to each slice.
	 */
	private void addGenerateSlices(final EncoderOptionsList ops, final Map<String, Object> attrs)
			throws CEClientException {
		final IDerivable[] shapes = ctx.getDerivables();
		if (shapes.length == 0)
			return;
		if (renderer == null) {
			final long[] qkeys = new long[shapes.length];
			for (int i = 0; i < qkeys.length; ++i)
				qkeys[i] = CEClientOcclusion.getOcclusionSetKey(shapes[i]);
			generateSlices.add(new GenerateSlice(this, ctx, 0, shapes, ctx.getMM(), ops, attrs, qkeys));
			return;
		}
		final boolean hasMM = ctx.getMM() != null;
		Map<String, Object> attrs2 = attrs;
		// A single shape without MM gets the thread count as an extra attribute; the copy leaves
		// the caller's map unchanged.
		if (!hasMM && shapes.length == 1) {
			final int numThreads = CEClient.getPRTGenerateThreads();
			if (numThreads > 1) {
				attrs2 = attrs2 == null ? new HashMap<>() : new HashMap<>(attrs2);
				attrs2.put("numberWorkerThreads", numThreads);
			}
		}
		for (int nshapes = sliceSize(shapes.length, hasMM), s = 0, shape = 0; s < shapes.length; s += nshapes) {
			final int chunkSize = Math.min(nshapes, shapes.length - shape);
			final IDerivable[] shapeChunk = new IDerivable[chunkSize];
			final long[] qkeys = new long[chunkSize];
			for (int i = 0; i < chunkSize; ++i) {
				shapeChunk[i] = shapes[shape + i];
				qkeys[i] = CEClientOcclusion.getOcclusionSetKey(shapeChunk[i]);
			}
			generateSlices.add(new GenerateSlice(this, ctx, shape, shapeChunk, ctx.getMM(), ops, attrs2, qkeys));
			shape += chunkSize;
		}
	}

	/**
	 * Ceiling of total divided by threads, clamped to 1..32. With 8 threads, 100 shapes give 13
	 * per slice, 1000 give 32, and 3 give 1.
	 */
	private static int sliceSize(final int total, final boolean hasMM) {
		final int numThreads = numThreads(total, hasMM);
		return Math.min(SLICE_SIZE, Math.max(1, (total + (numThreads - 1)) / numThreads));
	}

	/**
	 * With MM only one thread is used; otherwise the configured PRT thread count, but never more
	 * than the number of items.
	 */
	private static int numThreads(final int total, final boolean hasMM) {
		return hasMM ? 1 : Math.min(CEClient.getPRTGenerateThreads(), total);
	}

	/**
	 * Synchronized because slices report from several worker threads; the first call allocates the
	 * outer array.
	 */
	synchronized void setGeometries(final int derivableNo, final MeshWrapper[] geometries) {
		if (this.geometries == null) {
			this.geometries = new MeshWrapper[ctx.getNumDerivables()][];
		}
		this.geometries[derivableNo] = geometries;
	}

	/**
	 * Recording into the job-wide slot n also finishes the job, releasing every waiting getter.
	 */
	public void setException(final int derivableNo, final Throwable exception) {
		exceptions[derivableNo] = exception;
		if (derivableNo == ctx.getNumDerivables())
			done();
	}

	/**
	 * Slice failures go to slot n+1 when the slice has an occlusion key and to slot n otherwise;
	 * unlike the int overload, this does not call done().
	 */
	public void setException(final GenerateSlice generateSlice, final Throwable exception) {
		exceptions[generateSlice.getGenerateOcclusionSetKey() != 0 ? ctx.getNumDerivables() + 1
				: ctx.getNumDerivables()] = exception;
	}

	/**
	 * If waiting is interrupted, done() releases other waiters first, then the cause is recorded
	 * in slot n; the second done() call inside setException does nothing because generateEnded is
	 * set.
	 */
	private void waitForCompletion() {
		try {
			latch.await();
		} catch (Throwable e) {
			done();
			setException(ctx.getNumDerivables(), e);
		}
	}

	/**
	 * countDown on a released latch has no effect, so repeated calls only matter for the one-time
	 * end and exit hooks.
	 */
	private void done() {
		latch.countDown();
		if (!generateEnded.getAndSet(true)) {
			generateEnd(this);
			generateExit(this);
		}
	}

	public MeshWrapper[] getGeometries(final int derivableNo) {
		waitForCompletion();
		return geometries == null ? null : geometries[derivableNo];
	}

	public Throwable getException(final int derivableNo) {
		waitForCompletion();
		return exceptions[derivableNo];
	}

	/**
	 * Scene files ending in .cej get a marker on the shape; everything else goes to the log,
	 * prefixed with the file name unless there is no file or it is one of the two named internal
	 * rule files.
	 */
	public void setError(final int shapeNo, final CEClient.CGAErrorLevel level, final String message,
			final Map<String, Object> attrs) {
		if (sceneFile != null && sceneFile.getName() != null && sceneFile.getName().endsWith(".cej")) {
			MarkerLogContext
					.get(sceneFile, getDerivables()[shapeNo]).log(level.getSeverity(), "PRT", message, attrs);
		} else {
			String msg = message;
			if ((sceneFile == null || sceneFile.getName() == null//
					|| sceneFile.getName().equals("_static_model_.cga") //
					|| sceneFile.getName().equals("_material_loader_.cga")))
				; // dont output rule file name
			else
				msg = new StringBuilder("On inspecting file '").append(sceneFile.getName()).append("': ").append(message).toString();
			if (level == CEClient.CGAErrorLevel.CGAINFO)
				Activator.getDefault().log.info(msg);
			else if (level == CEClient.CGAErrorLevel.CGAWARNING)
				Activator.getDefault().log.warning(msg);
			else
				Activator.getDefault().log.severe(msg);
		}
	}

	/**
	 * One hundred units per slice plus one per shape when rendering. For example, 2 occluder
	 * slices, 3 generate slices and 40 rendered shapes give 540.
	 */
	int getTotalWork() {
		return (occluderSlices.size() + generateSlices.size()) * 100 + (renderer != null ? ctx.getNumDerivables() : 0);
	}

	static String shapeString(final IGenerateContext ctx) {
		return ctx.getNumDerivables() == 1 ? I18N.SHAPE_ctx_getDerivables_0.value(ctx.getDerivables()[0])
				: I18N.ctx_getNumDerivables_SHAPES.value(ctx.getNumDerivables());
	}

	String getProgressLabel() {
		return (new StringBuilder(getBaseDir() == null
				? I18N.PROCESSING_shapeString_ctx.value(shapeString(ctx))
				: I18N.EXPORTING_shapeString_ctx_TO_getBaseDir.value(shapeString(ctx), getBaseDir())).append("...")
						     .toString());
	}

	@Override
	public CEClient.Status assetError(final int shapeNo, final CEClient.CGAErrorLevel level, final String key,
			final String uriStr, final String message) {
		if (delegate instanceof IErrorDelegate)
			return ((IErrorDelegate) delegate).assetError(shapeNo, level, key, uriStr, message);
		// Without an error delegate, asset problems are logged as 'key': message and generation
		// continues.
		setError(shapeNo, level, new StringBuilder(String.valueOf('\'')).append(key).append("': ").append(message).toString(),
				null);
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status generateError(final int shapeNo, final CEClient.Status status, final String message) {
		// Counted before any delegate or suppression check.
		generateErrorsCount.incrementAndGet();
		if (delegate instanceof IErrorDelegate)
			return ((IErrorDelegate) delegate).generateError(shapeNo, status, message);
		// With only the attribute-eval encoder, generate errors are ignored entirely.
		if (attrEncoderSetup == AttrEncoderSetup.ONLY)
			return CEClient.Status.STATUS_OK;
		if (STATUS_WHITELIST.contains(status))
			return CEClient.Status.STATUS_OK;
		setError(shapeNo, CEClient.CGAErrorLevel.CGAERROR,
				new StringBuilder(String.valueOf(status.toString())).append(": ").append(message).toString(), null);
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status cgaError(final int shapeNo, final int ruleFileNo, final CEClient.CGAErrorLevel level,
			final int line, final int column, final String message) {
		if (delegate instanceof IErrorDelegate)
			return ((IErrorDelegate) delegate).cgaError(shapeNo, ruleFileNo, level, line, column, message);
		setError(shapeNo, level, message,
				delegate == null ? null : delegate.cgaErrorAttributes(shapeNo, ruleFileNo, line, column, message));
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status cgaPrint(final int shape, final int ruleFileNo, final String message) {
		Log.getOutStream("CGA Console").println(message);
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// The default resolve map stays locked for the whole run and is unlocked in the finally
		// block.
		final WSResolveMap map = WSResolveMap.getDefaultAndLock();
		try {
			jobMonitor = monitor;
			jobMonitor.beginTask(getProgressLabel(), getTotalWork());
			generateBegin(this);
			NUM_GENERATES.addAndGet(1);
			// A new run clears any cancel request made earlier.
			CANCEL_COUNT.set(0);
			try {
				monitor.setTaskName(I18N.GENERATING_OCCLUDERS.value());
				// Without occluder work, disposed occlusion handles are processed instead of
				// generating occluders.
				if (occluderSlices.isEmpty())
					CEClientOcclusion.processDisposedOcclusionHandles();
				else
					runSlices(CEClientOcclusion.lockOcclusionSets(true), occluderSlices, "occluders");
				// The model phase is skipped once the monitor is canceled; each lockOcclusionSets
				// result is unlocked inside runSlices.
				if (!monitor.isCanceled()) {
					monitor.setTaskName(I18N.GENERATING_MODELS.value());
					runSlices(CEClientOcclusion.lockOcclusionSets(false), generateSlices, "models");
				}
			} catch (Throwable e) {
				// Any failure in either phase is recorded as job-wide in slot n, which also calls
				// done().
				setException(ctx.getNumDerivables(), e);
			}
		} finally {
			NUM_GENERATES.addAndGet(-1);
			map.unlock();
			// when not on the SWT thread, wait for queued render items to be processed
			if (renderer != null && !EXE.isSWTThread() && !(monitor instanceof NullProgressMonitor)) {
				int queueSize;
				while (!renderer.isDisposed() && (queueSize = renderer.getRenderQueueSize()) > 0
						&& !monitor.isCanceled()) {
					monitor.setTaskName(I18N.PROCESSING_r_VIEWPORT_ITEMS.value(queueSize));
					ThreadUtilities.sleep(250L);
				}
			}
			done(); // in the presence of Exception, resume waiting threads
		}
	}

	/**
	 * Starts up to numThreads worker jobs that share the one deque, waits until the latch sized to
	 * the slice count reaches zero, and always releases the given lock afterwards.
	 */
	private static void runSlices(final Lock lock, final Deque<? extends GenerateSlice> slices, final String label)
			throws InterruptedException, CEClientException, NativeOutOfMemoryException {
		try {
			final CountDownLatch latch = new CountDownLatch(slices.size());
			final int numThreads = numThreads(slices.size(), false);
			for (int i = 0; i < numThreads; ++i) {
				GenerateSlice.generate(latch, slices,
						new RunnableContextJob(I18N.GENERATING_type.value(label), JobUtilities.Priority.LONG,
								CGA_GROUP, false));
			}
			latch.await();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the internal array without waiting for completion.
	 */
	public Throwable[] getExceptions() {
		return exceptions;
	}

	@Override
	public OutputStream createStream(final String encoderID, final AbstractCodecInfo.ContentType contentType,
			final String fileName, final IPRTDelegate.OpenMode mode) throws IOException {
		// Stream handling, seekability, stats and layer coordinates go to the delegate when there
		// is one, otherwise to the file-based superclass.
		return delegate == null ? super.createStream(encoderID, contentType, fileName, mode)
				: delegate.createStream(encoderID, contentType, fileName, mode);
	}

	@Override
	public void closeStream(final OutputStream os, final int[] shapeIndices) throws IOException {
		if (delegate == null)
			super.closeStream(os, shapeIndices);
		else
			delegate.closeStream(os, shapeIndices);
	}

	@Override
	public boolean streamsAlwaysSeekable() {
		return delegate == null ? super.streamsAlwaysSeekable() : delegate.streamsAlwaysSeekable();
	}

	/**
	 * Each finished model adds one unit to the job monitor and, for the status line, to
	 * statusWork.
	 */
	@Override
	public void addModel(final GenerateJob callbacks, final int shapeNumber, final long renderHandle,
			final long occluderHandle, final C3DBoundingBox bbox) {
		if (delegate != null)
			delegate.addModel(callbacks, shapeNumber, renderHandle, occluderHandle, bbox);
		if (jobMonitor != null)
			jobMonitor.worked(1);
		if (statusMonitor != null)
			statusWork.addAndGet(1);
	}

	@Override
	public final void generateInit(final GenerateJob callbacks, final EncoderOptionsList ops) throws Exception {
		if (delegate != null)
			delegate.generateInit(callbacks, ops);
	}

	@Override
	public final void generateBegin(final GenerateJob callbacks) {
		if (delegate != null)
			delegate.generateBegin(callbacks);
	}

	@Override
	public final void generateEnd(final GenerateJob callbacks) {
		if (delegate != null)
			delegate.generateEnd(callbacks);
	}

	/**
	 * Runs from done() exactly once. INVALID entries are removed off the SWT thread; the remaining
	 * cleanup runs synchronously on the SWT thread.
	 */
	@Override
	public final void generateExit(final GenerateJob callbacks) {
		if (attrEncoderSetup != AttrEncoderSetup.NONE) {
			// delete masked invalid evaluations
			for (final Map<String, Object> evals : evalResults.values())
				evals.remove(INVALID);
		}
		ExecDomain.SWT.schedule(new Runnable() {
			@Override
			public void run() {
				// Releasing the latch first lets the getException calls below return at once
				// instead of blocking the SWT thread.
				if (latch.getCount() > 0)
					latch.countDown(); // in the presence of errors, ensure process doesn't hang forever
				if (renderer != null)
					renderer.unlock();
				progressUpdater = null;
				if (jobMonitor != null) {
					jobMonitor.done();
					jobMonitor = null;
				}
				if (statusMonitor != null) {
					// Only the job that owns the progress lock finishes the status monitor and
					// writes the final message: the job-wide error if one exists, otherwise a done
					// message.
					if (hasProgressLock) {
						statusMonitor.done();
						statusMonitor.setCanceled(false);
						final IStatusLineManager slm = WorkbenchUtilities.getStatusLineManager();
						if (slm != null) {
							if (getException(ctx.getNumDerivables()) != null)
								slm.setMessage(I18N.CHECK_LOG_getException_ctx_getNumDerivables_getMessage
										.value(getException(ctx.getNumDerivables()).getMessage()));
							else {
								slm.setMessage(I18N.DONE_WITH_shapeString_ctx.value(shapeString(ctx)));
							}
						}
					}
					statusMonitor = null;
				}
				if (hasProgressLock) {
					hasProgressLock = false;
					PROGRESS_LOCK.unlock();
				}
				if (delegate != null)
					delegate.generateExit(callbacks);
			}
		}, Exec.SYNC);
	}

	@Override
	public String toString() {
		return I18N.PROCESSING_shapeString_ctx.value(shapeString(ctx));
	}

	@Override
	public double getLayerCoord(final int shapeId, final AbstractCallbacks.CoordSelector coordSelector, final double x,
			final double y, final double z) {
		return delegate == null ? super.getLayerCoord(shapeId, coordSelector, x, y, z)
				: delegate.getLayerCoord(shapeId, coordSelector, x, y, z);
	}

	/**
	 * Marks every run currently in progress as canceled.
	 */
	public static void cancel() {
		CANCEL_COUNT.set(NUM_GENERATES.get());
	}

	/**
	 * Runs on the calling thread; failures end up in slot n instead of being thrown.
	 */
	public GenerateJob generate(final IProgressMonitor pm) {
		try {
			run(pm);
		} catch (Throwable e) {
			setException(ctx.getNumDerivables(), e);
		}
		return this;
	}

	/**
	 * A non-null context forks the run with cancel enabled; null runs synchronously with a
	 * NullProgressMonitor, which also skips the render-queue wait.
	 */
	public GenerateJob generate(final IRunnableContext rc) {
		try {
			if (rc != null)
				rc.run(true, true, this);
			else
				generate(new NullProgressMonitor());
		} catch (Throwable e) {
			setException(ctx.getNumDerivables(), e);
		}
		return this;
	}

	public Map<String, List<Object>> getReports(final int shapeNumber) {
		waitForCompletion();
		synchronized (shapeReports) {
			final Map<String, List<Object>> result = shapeReports.get(shapeNumber);
			if (result == null)
				return NO_REPORTS;
			return result;
		}
	}

	/**
	 * The caller must hold the shapeReports lock; missing maps and lists are created on demand.
	 */
	private List<Object> getList(final int shapeNumber, final String key) {
		Map<String, List<Object>> attrs = shapeReports.get(shapeNumber);
		if (attrs == null) {
			attrs = new HashMap<>();
			shapeReports.put(shapeNumber, attrs);
		}
		List<Object> list = attrs.get(key);
		if (list == null) {
			list = new ArrayList<>();
			attrs.put(key, list);
		}
		return list;
	}

	/**
	 * Replaces any earlier set for the same shape; the set is stored as given.
	 */
	@Override
	public void addReadAttributes(final GenerateJob callbacks, final int shapeNumber,
			final Set<String> readAttributes) {
		synchronized (this.readAttributes) {
			this.readAttributes.put(shapeNumber, readAttributes);
		}
	}

	public Set<String> getReadAttributes(final int shapeNumber) {
		waitForCompletion();
		synchronized (readAttributes) {
			final Set<String> result = readAttributes.get(shapeNumber);
			if (result == null)
				return NO_READ_ATTRS;
			return result;
		}
	}

	@Override
	public final CEClient.Status evalBool(final int shapeNumber, final int ruleFileNo, final String key,
			final boolean value) {
		// A later value for the same key overwrites an earlier one.
		synchronized (evalResults) {
			getAttributes(shapeNumber).put(key, value);
		}
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public final CEClient.Status evalFloat(final int shapeNumber, final int ruleFileNo, final String key,
			final double value) {
		synchronized (evalResults) {
			getAttributes(shapeNumber).put(key, value);
		}
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public final CEClient.Status evalString(final int shapeNumber, final int ruleFileNo, final String key,
			final String value) {
		synchronized (evalResults) {
			getAttributes(shapeNumber).put(key, value);
		}
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status evalBoolArray(final int shapeNumber, final int ruleFileNo, final String key,
			final boolean[] values, final int itemsPerElement) {
		storeArray(shapeNumber, key, values, itemsPerElement);
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public final CEClient.Status evalFloatArray(final int shapeNumber, final int ruleFileNo, final String key,
			final double[] values, final int itemsPerElement) {
		storeArray(shapeNumber, key, values, itemsPerElement);
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status evalStringArray(final int shapeNumber, final int ruleFileNo, final String key,
			final String[] values, final int itemsPerElement) {
		storeArray(shapeNumber, key, values, itemsPerElement);
		return CEClient.Status.STATUS_OK;
	}

	/**
	 * When itemsPerElement exceeds 1, the row width is also stored as a double under
	 * "/arrayDimRows/" + key; 12 values with 3 per element store the array and 3.0.
	 */
	private void storeArray(final int shapeNumber, final String key, final Object value, final int itemsPerElement) {
		synchronized (evalResults) {
			final Map<String, Object> attrs = getAttributes(shapeNumber);
			attrs.put(key, value);
			if (itemsPerElement > 1)
				attrs.put("/arrayDimRows/" + key, (double) itemsPerElement);
		}
	}

	/**
	 * Creates the map on demand; eval callbacks call it while holding the evalResults lock.
	 */
	public Map<String, Object> getAttributes(final int shapeNumber) {
		Map<String, Object> attrs = evalResults.get(shapeNumber);
		if (attrs == null) {
			attrs = new HashMap<>();
			evalResults.put(shapeNumber, attrs);
		}
		return attrs;
	}

	@Override
	public CEClient.Status cgaReportBool(final int shapeNumber, final int ruleFileNo, final String key,
			final boolean value) {
		// Reports go to the delegate and are also kept locally for getReports.
		if (delegate != null)
			delegate.cgaReportBool(shapeNumber, ruleFileNo, key, value);
		synchronized (shapeReports) {
			getList(shapeNumber, key).add(value ? Boolean.TRUE : Boolean.FALSE);
			return CEClient.Status.STATUS_OK;
		}
	}

	@Override
	public CEClient.Status cgaReportFloat(final int shapeNumber, final int ruleFileNo, final String key,
			final double value) {
		if (delegate != null)
			delegate.cgaReportFloat(shapeNumber, ruleFileNo, key, value);
		synchronized (shapeReports) {
			getList(shapeNumber, key).add(value);
			return CEClient.Status.STATUS_OK;
		}
	}

	@Override
	public CEClient.Status cgaReportString(final int shapeNumber, final int ruleFileNo, final String key,
			final String value) {
		if (delegate != null)
			delegate.cgaReportString(shapeNumber, ruleFileNo, key, value);
		synchronized (shapeReports) {
			getList(shapeNumber, key).add(value);
			return CEClient.Status.STATUS_OK;
		}
	}

	@Override
	public CEClient.Status logStats(final String fileName, final int[] shapeIndices,
			final AbstractCodecInfo.ContentType contentType, final Map<String, Object> stats) {
		return delegate != null ? delegate.logStats(fileName, shapeIndices, contentType, stats)
				: super.logStats(fileName, shapeIndices, contentType, stats);
	}

	@Override
	public long getMemoryTrackerSize() {
		// Only the report maps are counted in the tracked memory size.
		return ClassUtilities.deepSizeOf(this.shapeReports);
	}

	@Override
	public String getMemoryTrackerInfo() {
		return new StringBuilder(String.valueOf(shapeReports.size())).append(" reports").toString();
	}

	public IDerivable[] getDerivables() {
		return ctx.getDerivables();
	}

	public Long getContextCacheKey() {
		return ctx.getCacheKey();
	}

	public int getGenerateErrorsCount() {
		return generateErrorsCount.intValue();
	}

	/**
	 * Bit 0 is unlabeled occlusion, bit 1 labeled occlusion and bit 2 context; the inherited or()
	 * merges queries.
	 */
	private class Query extends BitSet {

		public Query() {
			super(3);
		}

		public Query(final boolean unlabeledOcclusion, final boolean labeledOcclusion, final boolean context) {
			super(3);
			set(0, unlabeledOcclusion);
			set(1, labeledOcclusion);
			set(2, context);
		}

		/**
		 * A query without bit 0 makes filterNeighbors accept only shapes whose rule file has a
		 * label.
		 */
		public boolean usesUnlabeled() {
			return get(0);
		}

		public boolean usesOcclusion() {
			return get(0) || get(1);
		}

		public boolean usesContext() {
			return get(2);
		}
	}

}
