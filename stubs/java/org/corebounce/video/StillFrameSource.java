/* Stand-in for the host application's org.corebounce.video.StillFrameSource: a source of one still
image read from a file or a stream; subclasses decode. */
package org.corebounce.video;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public abstract class StillFrameSource implements IFrameSource {

	private File file;
	private InputStream stream;
	private String subtype;
	private float merit;
	private Map<String, String> metaData = new HashMap<>();

	public void setFile(File file) {
		this.file = file;
		this.stream = null;
	}

	public void setStream(InputStream stream, String subtype) {
		this.stream = stream;
		this.subtype = subtype;
		this.file = null;
	}

	public void setMerit(float merit) {
		this.merit = merit;
	}

	public float getMerit() {
		return merit;
	}

	/** The metadata the last getFrame filled in. */
	public Map<String, String> getMetaData() {
		return metaData;
	}

	@Override
	public Frame getFrame(double time) throws IOException {
		metaData = new HashMap<>();
		if (file != null) {
			return readFrame(file, metaData);
		}
		if (stream != null) {
			return readFrame(stream, subtype, metaData);
		}
		throw new IOException("no file or stream set");
	}

	@Override
	public void close() throws IOException {
		file = null;
		stream = null;
	}

	/**
	 * The world file beside the image (same base name, extension .wld, or the image extension's first
	 * and last letter plus 'w', e.g. .tfw), as worldFile0..5; empty when there is none or it is bad.
	 */
	public Map<String, String> readWorldFile(Map<String, String> metaData, File image) {
		final Map<String, String> result = new HashMap<>();
		final String name = image.getName();
		final int dot = name.lastIndexOf('.');
		final String base = dot < 0 ? name : name.substring(0, dot);
		final String ext = dot < 0 ? "" : name.substring(dot + 1);
		final String[] candidates = ext.length() >= 2
				? new String[] { base + ".wld", base + "." + ext.charAt(0) + ext.charAt(ext.length() - 1) + "w" }
				: new String[] { base + ".wld" };
		for (final String candidate : candidates) {
			final File world = new File(image.getAbsoluteFile().getParentFile(), candidate);
			if (!world.isFile()) {
				continue;
			}
			try {
				final String[] values = new String(Files.readAllBytes(world.toPath()), StandardCharsets.UTF_8).trim()
						.split("\\s+");
				if (values.length < 6) {
					continue;
				}
				for (int i = 0; i < 6; i++) {
					result.put("worldFile" + i, Double.toString(Double.parseDouble(values[i])));
				}
				return result;
			} catch (IOException | NumberFormatException e) {
				result.clear();
			}
		}
		return result;
	}

	protected abstract Frame readFrame(File file, Map<String, String> metaData) throws IOException;

	protected abstract Frame readFrame(InputStream stream, String subtype, Map<String, String> metaData)
			throws IOException;

	public abstract IFrameSource newSourceInstance();

	public abstract String getId();
}
