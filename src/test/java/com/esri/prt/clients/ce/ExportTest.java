package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import com.esri.cgac.AbstractCodecInfo.ContentType;

import standin.host.Scene;

/** Generate jobs exporting through the stand-in's OBJ encoder to files or to a delegate's streams. */
@ExtendWith(Started.class)
class ExportTest {

	static final String OBJ = "# Wavefront OBJ written by the engine stand-in\n# faces: 1         \n"
			+ "o Lot0\nv 0 0 0\nv 10 0 0\nv 10 0 5\nv 0 0 5\nf 1 2 3 4\n";

	static GenerateJob export(final IPRTDelegate delegate, final Map<String, Object> attrs, final File dir) throws Exception {
		final Scene scene = GenerateTest.scene("Lot", 0);
		final EncoderOptions obj = new EncoderOptions(CEClient.getEncoderInfo("standin.OBJEncoder"));
		CEClient.validate(obj);
		return Started.onUiThread(() -> new GenerateJob(delegate, scene, new EncoderOptionsList(obj), attrs, dir))
				.generate(new NullProgressMonitor());
	}

	@Test
	void exportWritesTheObjFile(@TempDir final File dir) throws Exception {
		final Path file = dir.toPath().resolve("model.obj");
		Files.writeString(file, "old");
		// By default the job overwrites the existing file.
		final GenerateJob job = export(null, null, dir);
		assertEquals(OBJ, Files.readString(file));

		// text opened as UTF-16 marks its byte order once, however many writes it takes
		final long h = job._open(new char[0], ContentType.CT_GEOMETRY.ordinal(), "u16.txt".toCharArray(), 2, 0);
		job._write(h, "ab".toCharArray());
		job._write(h, "c".toCharArray());
		job._close(h, new int[0]);
		// String.getBytes with UTF_16 yields a big-endian byte-order mark and then the characters,
		// so the file must hold one mark followed by abc.
		assertArrayEquals("abc".getBytes(StandardCharsets.UTF_16), Files.readAllBytes(dir.toPath().resolve("u16.txt")));
	}

	@Test
	void anExistingFileIsRefusedUnderIfNotExisting(@TempDir final File dir) throws Exception {
		final Path file = dir.toPath().resolve("model.obj");
		Files.writeString(file, "old");
		// With overwrite set to false the job logs one message and leaves the file's old content
		// in place.
		final List<String> log = GenerateTest.logged(() -> export(null, Map.of("overwrite", false), dir));
		assertEquals("old", Files.readString(file));
		assertEquals(List.of("File exists: Could not open 'model.obj'"), log);
	}

	@Test
	void delegateStreamsGetTheSameBytesAndSizes() throws Exception {
		final Delegate bytes = new Delegate(null, ByteArraySeekableOutputStream::new);
		final Delegate sizes = new Delegate(null, NullSeekableOutputStream::new);
		export(bytes, null, null);
		export(sizes, null, null);
		assertArrayEquals(OBJ.getBytes(StandardCharsets.UTF_8), (byte[]) bytes.got.get("bytes"));
		// Both kinds of stream report the same size, the OBJ length, which equals its UTF-8 byte
		// count because the text is ASCII.
		assertEquals((long) OBJ.length(), bytes.got.get("size"));
		assertEquals((long) OBJ.length(), sizes.got.get("size"));
	}
}
