/* Stand-in for the host application's org.corebounce.video.FrameSourceSinkRegistry: frame sources and
sinks by MIME type (the highest merit wins), found by a file's extension. Sources must be
StillFrameSources and sinks StillFrameFileSinks: a fresh instance is made for each file. */
package org.corebounce.video;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.corebounce.io.MIME;

public class FrameSourceSinkRegistry {

	private static final Map<String, StillFrameSource> SOURCES = new HashMap<>();
	private static final Map<String, StillFrameFileSink> SINKS = new HashMap<>();

	/** Registers the source for each of the MIME types (separated by ';' or ','). */
	public static synchronized void register(String mimeTypes, IFrameSource source) {
		final StillFrameSource s = (StillFrameSource) source;
		for (final String mime : split(mimeTypes)) {
			final StillFrameSource old = SOURCES.get(mime);
			if (old == null || s.getMerit() > old.getMerit()) {
				SOURCES.put(mime, s);
			}
		}
	}

	public static synchronized void register(String mimeTypes, IFrameSink sink) {
		final StillFrameFileSink s = (StillFrameFileSink) sink;
		for (final String mime : split(mimeTypes)) {
			final StillFrameFileSink old = SINKS.get(mime);
			if (old == null || s.getMerit() > old.getMerit()) {
				SINKS.put(mime, s);
			}
		}
	}

	/** A fresh source for the existing file, chosen by the MIME type of its extension. */
	public static IFrameSource newSource(File file) throws IOException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		final StillFrameSource registered;
		synchronized (FrameSourceSinkRegistry.class) {
			registered = SOURCES.get(mimeType(file));
		}
		if (registered == null) {
			throw new IOException("no frame source for " + file.getName());
		}
		final StillFrameSource source = (StillFrameSource) registered.newSourceInstance();
		source.setFile(file);
		return source;
	}

	/** A fresh sink writing the file, chosen by the MIME type of its extension. */
	public static IFrameSink newSink(File file) throws IOException {
		final StillFrameFileSink registered;
		synchronized (FrameSourceSinkRegistry.class) {
			registered = SINKS.get(mimeType(file));
		}
		if (registered == null) {
			throw new IOException("no frame sink for " + file.getName());
		}
		final StillFrameFileSink sink = (StillFrameFileSink) registered.newSinkInstance();
		sink.setFile(file);
		return sink;
	}

	private static String mimeType(File file) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		return dot < 0 ? null : MIME.getMIMEType(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	private static List<String> split(String mimeTypes) {
		final List<String> result = new ArrayList<>();
		for (final String mime : mimeTypes.split("[;,]")) {
			if (!mime.isBlank()) {
				result.add(mime.trim());
			}
		}
		return result;
	}
}
