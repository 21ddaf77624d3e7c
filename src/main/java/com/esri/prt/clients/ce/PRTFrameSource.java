/*
 * Reads still images through a texture decoder described by a DecoderInfo, from either a file or a
 * stream. Both paths pass the decoded frame through processFrame. That method normalizes 16-bit
 * grey and float frames and records their original value range in the shared metadata map unless
 * the range keys are already present. File reads also merge world-file georeferencing, unless the
 * metadata marks the data as coming from GDAL, and add a coordinate-system label. Any failure is
 * rethrown wrapped in an IOException.
 */
package com.esri.prt.clients.ce;

import com.procedural.coords.CoordSys;
import com.procedural.coords.MetaDataParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.IFrameSource;
import org.corebounce.video.StillFrameSource;

/**
 * Frame source that reads still frames through a PRT texture decoder.
 */
@SuppressWarnings("nls")
public class PRTFrameSource extends StillFrameSource {
	
	private final DecoderInfo info;

	@SuppressWarnings("synthetic-access")
	public PRTFrameSource(DecoderInfo info) {
		this.info = info;
		setMerit(info.getMerit());
	}
	
	@Override
	protected Frame readFrame(File file, Map<String, String> metaData) throws IOException {
		try {
			// readTexture fills metaData, and processFrame then reads from and adds to that same
			// map, so the order of these calls matters.
			final Frame frame = processFrame(file, CEClient.readTexture(file.toURI(), metaData), metaData);
			frame.setMemoryTrackerLabel(file.getAbsolutePath());
			// The label is the coordinate system's own label followed by the projected or
			// geographic suffix, chosen by isPCS.
			final CoordSys cs = MetaDataParser.getCS(file, metaData, null);
			if (cs != null)
				metaData.put("coordSysLabel", cs.getLabel() + (cs.isPCS() ? I18N.PROJECTED.value() : I18N.GEOGRAPHIC.value()));

			return frame;
		} catch (Throwable ex) {
			// Wraps every Throwable, so callers only ever see IOException from this method.
			throw new IOException(ex);
		}
	}
	
	@Override
	protected Frame readFrame(InputStream substream, String subtype, Map<String, String> mdMap) throws IOException {
		try {
			final Frame frame = processFrame(CEClient.readTexture(substream, subtype, mdMap), mdMap);
			// Stream frames have no path, so the memory label is a fixed marker followed by the
			// subtype.
			frame.setMemoryTrackerLabel("<stream data>" + subtype);
			return frame;
		} catch (Throwable ex) {
			throw new IOException(ex);
		}
	}
	
	private Frame processFrame(File file, Frame result, Map<String, String> metaData) {
		// The presence of the "fromGDAL" key, whatever its value, skips world-file reading;
		// otherwise its entries overwrite matching keys.
		if (!metaData.containsKey("fromGDAL")) {
			metaData.putAll(readWorldFile(metaData, file));
		}
		
		return processFrame(result, metaData);
	}

	/**
	 * Replaces grey16 and float frames with the result of normalizeSetAlpha, using the alpha value
	 * from the metadata; range_min and range_max take the original min and max from
	 * originalMinMax, but keys already present are not overwritten, and all other frame types pass
	 * through unchanged.
	 */
	private Frame processFrame(Frame result, Map<String, String> metaData) {
		if (result instanceof Grey16Frame) {
			result = ((Grey16Frame) result).normalizeSetAlpha(MetaDataParser.getAlphaValue(metaData));
			if (!metaData.containsKey("range_min"))
				metaData.put("range_min", Float.toString(((Grey16Frame)result).originalMinMax[0]));
			if (!metaData.containsKey("range_max"))
				metaData.put("range_max", Float.toString(((Grey16Frame)result).originalMinMax[1]));
		}
		else if (result instanceof FloatFrame) {
			result = ((FloatFrame) result).normalizeSetAlpha(MetaDataParser.getAlphaValue(metaData));
			if (!metaData.containsKey("range_min"))
				metaData.put("range_min", Float.toString(((FloatFrame)result).originalMinMax[0]));
			if (!metaData.containsKey("range_max"))
				metaData.put("range_max", Float.toString(((FloatFrame)result).originalMinMax[1]));
		}

		return result;
	}

	@Override
	public String getId() {
		return info.getID();
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public IFrameSource newSourceInstance() {
		return new PRTFrameSource(info);
	}

}
