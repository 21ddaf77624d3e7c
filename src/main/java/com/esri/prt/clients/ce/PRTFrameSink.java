/*
 * Writes one still frame through a texture encoder described by an EncoderInfo, sending the output
 * either to a file or to a caller-supplied stream. setFile or setStream picks the callback object
 * that receives the encoder's output. setFrame then builds the encoder options and calls
 * CEClient.encodeTexture with those callbacks. For file targets it also drops the cached texture
 * entry for that file. Failures are not thrown but kept in lastError, and until setFile or
 * setStream runs, setFrame passes null callbacks.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.procedural.coords.CoordSys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.corebounce.video.Frame;
import org.corebounce.video.IFrameSink;
import org.corebounce.video.StillFrameFileSink;

/**
 * Frame sink that writes still frames through a PRT texture encoder.
 */
@SuppressWarnings("nls")
public class PRTFrameSink extends StillFrameFileSink {
	
	/**
	 * Base name used when no file is set; the encoder's first extension is appended, so an
	 * extension "png" gives "defaultFile.png".
	 */
	private final static String DEFAULT_FILENAME = "defaultFile.";
	
	private final EncoderInfo info;
	/**
	 * Replaced on every setFile or setStream call, so the most recent target decides where encoded
	 * data goes.
	 */
	private AbstractCallbacks callbacks = null;
	
	@SuppressWarnings("synthetic-access")
	PRTFrameSink(EncoderInfo info) {
		this.info = info;
		// Copies the encoder's merit into the sink, so each instance carries the same merit as its
		// EncoderInfo.
		setMerit(info.getMerit());
	}
	
	@Override
	public void setFrame(Frame frame) {
		try {
			// Cleared first, so after the call lastError holds only a failure from this frame.
			lastError = null;
			final EncoderOptions options = new EncoderOptions(info);
			options.put("textureName", getFileName());
			// The flip key is only added when the encoder lists it as an option, so encoders
			// without it never see an unknown key.
			if (info.hasOption("textureFlipH")) { // if the encoder supports flip
				options.put("textureFlipH", Boolean.TRUE);
			}
			CEClient.encodeTexture(frame, writeGREY16asGREY8, geoMetadataMap, options, callbacks);
			// After writing to a file, any cached texture stored under that file's URI is dropped,
			// since the file's contents have just changed; stream targets have no URI and skip
			// this.
			if (file != null) {
				CEClient.flushCacheEntry(AbstractCodecInfo.ContentType.CT_TEXTURE, file.toURI());
			}
		} catch (Throwable ex) {
			// Any Throwable, including Errors, is stored instead of rethrown; callers learn of
			// failure only by reading lastError.
			lastError = ex;
		}
	}
	
	/**
	 * Uses the target file's name when set; otherwise the default base plus the encoder's first
	 * extension, or just "defaultFile." when the encoder lists no extensions.
	 */
	private String getFileName() {
		if (file != null) {
			return file.getName();
		}
		else {
			final String[] exts = info.getFileExtensions();
			if (exts != null && exts.length > 0) {
				return DEFAULT_FILENAME + exts[0];
			}
			else {
				return DEFAULT_FILENAME;
			}
		}
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public void setFile(File file) throws FileNotFoundException {
		super.setFile(file);
		// File output is resolved relative to the parent directory of the chosen file.
		callbacks = new FileCallbacks(null, false, null, file.getParentFile());
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void setStream(OutputStream stream, String contentType) {
		super.setStream(stream, contentType);
		// The encoder will write straight into the stream handed in here.
		callbacks = new StreamCallbacks(null, false, null, stream);
	}
	
	@Override
	public String getId() {
		return info.getID();
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public IFrameSink newSinkInstance() {
		// The new sink shares this sink's EncoderInfo but starts with no target and no callbacks.
		return new PRTFrameSink(info);
	}
	
	/**
	 * Serves exactly one caller-supplied stream: createStream and closeStream are each expected
	 * once, checked by assertions, and every report or evaluation callback answers STATUS_OK while
	 * discarding its value.
	 */
	private static class StreamCallbacks extends AbstractCallbacks {
		private final OutputStream stream;
		private boolean isOpen = false;
		private boolean isClosed = false;

		public StreamCallbacks(NativeRender nativeRender, boolean useIntersector, CoordSys targetCS, OutputStream stream) {
			super(nativeRender, useIntersector, targetCS);
			this.stream = stream;
		}

		@Override
		public OutputStream createStream(String encoderID, AbstractCodecInfo.ContentType contentType, String fileName, IPRTDelegate.OpenMode openMode) {
			// Returns the constructor's stream no matter which name, content type or mode is
			// requested.
			assert(!isOpen);
			isOpen = true;
			return stream;
		}
		
		@Override
		public boolean streamsAlwaysSeekable() {
			return true;
		}
		
		@Override
		public void closeStream(OutputStream stream, int[] shapeIndices) throws IOException {
			assert(!isClosed);
			// Runs the base class close handling before closing the underlying stream, then marks
			// it closed so a second close trips the assertion.
			super.closeStream(stream, shapeIndices);
			stream.close();
			isClosed = true;
		}
		
		@Override
		public CEClient.Status cgaReportBool(int shapeID, int encReportID, String key, boolean value) {
			// Report values are ignored; answering STATUS_OK lets encoding continue.
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status cgaReportFloat(int shapeID, int encReportID, String key, double value) {
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status cgaReportString(int shapeID, int encReportID, String key, String value) {
			return CEClient.Status.STATUS_OK;
		}

		@Override
		protected CEClient.Status evalBool(int shapeID, int encReportID, String key, boolean result) {
			return CEClient.Status.STATUS_OK;
		}

		@Override
		protected CEClient.Status evalFloat(int shapeID, int encReportID, String key, double result) {
			return CEClient.Status.STATUS_OK;
		}

		@Override
		protected CEClient.Status evalString(int shapeID, int encReportID, String key, String result) {
			return CEClient.Status.STATUS_OK;
		}
		
		@Override
		public CEClient.Status evalBoolArray(int shapeID, int encReportID, String key, boolean[] values, int nValues) {
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status evalFloatArray(int shapeID, int encReportID, String key, double[] values, int nValues) {
			return CEClient.Status.STATUS_OK;
		}

		@Override
		public CEClient.Status evalStringArray(int shapeID, int encReportID, String key, String[] values, int nValues) {
			return CEClient.Status.STATUS_OK;
		}
	}
}
