package com.esri.prt.clients.ce;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper to allow generation of occluder slices through CE using a
 * non-standard occlusion set
 */
public class OccludersSlice extends GenerateSlice {

	private static final EncoderOptionsList NO_OPTIONS = new EncoderOptionsList(
			Collections.emptyList());

	/**
	 * Drops cacheShapeTree, which is not valid for occlusion set data. A map left empty is
	 * returned as null, because empty maps must be passed as null.
	 */
	private static Map<String, Object> restrictForOcclusion(Map<String, Object> initialData) {
		if (initialData == null) // typical: only handle actual maps.
			return initialData;
		else {
			// remove all entries in initialData which are not valid within GenerateData.setOcclusionSetData.
			// For instance, cacheShapeTree which might be present in the map which is given by the facade application.
			final Map<String, Object> userDataTemp = new HashMap<String, Object>();
			for (Map.Entry<String, Object> e : initialData.entrySet()) {
				if (!e.getKey().equals("cacheShapeTree")) {
					userDataTemp.put(e.getKey(), e.getValue());
				}
			}
			if (userDataTemp.isEmpty()) { // note empty maps must be (re)set to null
				return null;
			} else {
				return userDataTemp;
			}
		}
	}

	private final long generateOcclusionSetKey;

	public OccludersSlice(GenerateJob job, IGenerateContext ctx, IDerivable[] initialShapes,
			Map<String, Object> initialUserData, long generateOcclusionSetKey) throws CEClientException {
		// Uses no encoder options, so generation here only serves the occlusion set.
		super(job, ctx, 0, initialShapes, null, NO_OPTIONS, restrictForOcclusion(initialUserData), null);
		this.generateOcclusionSetKey = generateOcclusionSetKey;
	}

	/**
	 * Generation uses this given occlusion set key instead of the one GenerateSlice would
	 * otherwise return.
	 */
	@Override
	protected long getGenerateOcclusionSetKey() {
		return generateOcclusionSetKey;
	}

	@Override
	public String toString() {
		// Uses the singular text for exactly one shape and the plural text otherwise.
		return ctx.getNumDerivables() == 1 ? I18N._1_OCCLUDER.value() : I18N.ctx_getNumDerivables_OCCLUDERS.value(ctx.getNumDerivables());
	}

	/**
	 * Every error and print callback returns OK without reporting, so occluder generation never
	 * stops on asset or CGA problems.
	 */
	@Override
	public CEClient.Status assetError(int pShapeID, CEClient.CGAErrorLevel errorLevel, String pKey, String pURI, String description) {
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status generateError(int pInitialShapeIndex, CEClient.Status pStatus, String description) {
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status cgaError(int pShapeID, int pRuleFileIndex, CEClient.CGAErrorLevel pLevel, int pLine, int pColumn, String description) {
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status cgaPrint(int pShapeID, int pLevel, String text) {
		return CEClient.Status.STATUS_OK;
	}

}
