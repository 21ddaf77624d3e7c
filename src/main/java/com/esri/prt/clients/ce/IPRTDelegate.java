/*
 * Takes callbacks from generation. It opens and closes output streams per encoder and content type
 * and is told when a GenerateJob is initialized, begins, ends and exits. It receives each visited
 * derivable, each model and each set of read attributes. It maps CGA coordinates to layer
 * coordinates and answers report and statistics callbacks with a CEClient.Status.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.resources.IFile;

public interface IPRTDelegate {

	public static enum ErrorHandling {

		NONE, FALLBACK, IGNORE;

	}

	public static enum OpenMode {

		ALWAYS, IF_NOT_EXISTING;

		/**
		 * Picks the constant by ordinal: 0 gives ALWAYS and 1 gives IF_NOT_EXISTING. Any other
		 * value throws ArrayIndexOutOfBoundsException from the array access.
		 */
		public static OpenMode valueOf(int i) {
			return OpenMode.values()[i];
		}

	}

	OutputStream createStream(String encoderID, AbstractCodecInfo.ContentType contentType, String fileName, OpenMode mode) throws IOException;

	/**
	 * shapeIndices is an int array of the same kind that logStats receives.
	 */
	void closeStream(OutputStream stream, int[] shapeIndices) throws IOException;

	boolean streamsAlwaysSeekable();

	/**
	 * It is the only callback here that declares throws Exception, so callers must handle any
	 * checked exception.
	 */
	void generateInit(GenerateJob job, EncoderOptionsList optionsList) throws Exception;

	void generateBegin(GenerateJob job);

	void generateEnd(GenerateJob job);

	void generateExit(GenerateJob job);

	void visitDerivable(GenerateJob job, MegaMap mm, IDerivable derivable);

	void addModel(GenerateJob job, int shapeID, long geo, long occluder, C3DBoundingBox bbox);

	void addReadAttributes(GenerateJob job, int derivablePos, Set<String> attrNames);

	IFile getSceneOrRuleFile();

	boolean useIntersector();

	Map<String, Object> cgaErrorAttributes(int shapeID, int ruleFileIdx, int line, int col, String msg);

	/**
	 * Takes one CGA point and a selector and returns one double, so each call yields a single
	 * coordinate.
	 */
	double getLayerCoord(int shapeID, AbstractCallbacks.CoordSelector coordSelector, double cgaX, double cgaY, double cgaZ);

	/**
	 * The three report callbacks differ only in value type and share shapeID and encReportID.
	 */
	public CEClient.Status cgaReportBool(int shapeID, int encReportID, String name, boolean value);

	public CEClient.Status cgaReportFloat(int shapeID, int encReportID, String name, double value);

	public CEClient.Status cgaReportString(int shapeID, int encReportID, String name, String value);

	public CEClient.Status logStats(String fileName, int shapeIndices[], AbstractCodecInfo.ContentType ct, Map<String, Object> map);

}
