package com.esri.prt.clients.ce;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;

import com.esri.cgac.AbstractCodecInfo.ContentType;

/**
 * Plays the host's delegate: its scene file, its streams (kept as "bytes" or "size" on close) and the
 * evaluated floats and print output it is called back with, and the positions of CGA errors.
 */
class Delegate extends FileCallbacks {

	final Map<String, Object> got = new ConcurrentHashMap<>();
	private final IFile scene;
	private final Supplier<OutputStream> streams;

	Delegate(final IFile scene, final Supplier<OutputStream> streams) {
		super(null, false, null, null);
		this.scene = scene;
		this.streams = streams;
	}

	@Override
	public IFile getSceneOrRuleFile() {
		return scene;
	}

	@Override
	public OutputStream createStream(final String enc, final ContentType type, final String name, final OpenMode mode) {
		return streams.get();
	}

	@Override
	public void closeStream(final OutputStream os, final int[] shapes) throws IOException {
		if (os instanceof ByteArraySeekableOutputStream)
			got.put("bytes", ((ByteArraySeekableOutputStream) os).getWrittenBytes());
		((Seekable) os).seek(0, Seekable.SeekDir.DIR_END);
		got.put("size", ((Seekable) os).tell());
		os.close();
	}

	@Override
	public CEClient.Status evalFloat(final int shape, final int rule, final String key, final double value) {
		got.put(key, value);
		return CEClient.Status.STATUS_OK;
	}

	/** The position of a CGA error, for its marker. */
	@Override
	public Map<String, Object> cgaErrorAttributes(final int shape, final int ruleFile, final int line, final int column,
			final String message) {
		return Map.of(IMarker.LINE_NUMBER, line, "column", column);
	}

	@Override
	protected CEClient.Status cgaPrint(final int shape, final int rule, final String message) {
		got.put("print", message);
		return CEClient.Status.STATUS_OK;
	}
}
