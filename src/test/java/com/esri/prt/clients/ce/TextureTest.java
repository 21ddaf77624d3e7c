/*
 * Checks, on the plug-in started by Started, how PNM images are read into frames with their
 * metadata and how frames are written through an encoder and through PRTFrameSink to files and
 * streams that read back the same. It also covers grey16 sources normalised with their range kept,
 * failure on undecodable input, and asset paths resolved against rule files. The static helpers
 * build images byte by byte and write them into workspace projects, so each test works on real
 * files under the temporary workspace.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.Grey16Frame;
import org.corebounce.video.RGB8Frame;
import org.corebounce.video.RGBA8Frame;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.procedural.cityengine.version.CEFolder;

/** Textures read, written and found through the frame registry; asset paths. */
@ExtendWith(Started.class)
class TextureTest {

	/** A binary PPM (P6) or PGM (P5) image. */
	static byte[] pnm(final String magic, final int w, final int h, final int max, final int... px) {
		// The header is the magic, the width and height, and the max value, each ending in '\n'.
		// The pixel bytes follow directly, so with max 65535 the caller gives two bytes per
		// sample, high byte first, as 16-bit PNM stores them.
		final byte[] head = (magic + "\n" + w + " " + h + "\n" + max + "\n").getBytes(StandardCharsets.US_ASCII);
		final byte[] out = new byte[head.length + px.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(bytes(px), 0, out, head.length, px.length);
		return out;
	}

	static byte[] bytes(final int... v) {
		// Only the low 8 bits of each int are kept, so values above 255 would wrap; the tests pass
		// only 0..255.
		final byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	static byte[] pixels(final Frame frame) {
		// duplicate gives a separate position and limit, so the frame's own buffer is left as it
		// was. clear then reads the whole capacity even when the buffer was filled by put and
		// never flipped, as in the RGBA test, which leaves its position at 8.
		final ByteBuffer b = frame.pixels.duplicate();
		b.clear();
		final byte[] a = new byte[b.capacity()];
		b.get(a);
		return a;
	}

	static File file(final String project, final String path, final byte[] content) throws Exception {
		// Writing through the workspace makes the file exist as a resource; its path on disk
		// serves the APIs that take a File or a URI.
		return Started.file(Started.project(project), path, content).getLocation().toFile();
	}

	@Test
	void readsFramesOfTheImagesSizeAndPixelsWithMetadata() throws Exception {
		final File ppm = file("textures", "assets/a.ppm", pnm("P6", 2, 1, 255, 10, 20, 30, 40, 50, 60));
		final Map<String, String> infos = new HashMap<>();
		final Frame rgb = CEClient.readTexture(ppm.toURI(), infos);
		assertInstanceOf(RGB8Frame.class, rgb);
		assertEquals("2x1", rgb.dimI + "x" + rgb.dimJ);
		assertArrayEquals(bytes(10, 20, 30, 40, 50, 60), pixels(rgb));
		// The width goes under sizeX and the height under sizeZ: "2 1" for the 2x1 image.
		assertEquals("2 1 RGB8", infos.get("sizeX") + " " + infos.get("sizeZ") + " " + infos.get("format"));

		infos.clear();
		final byte[] pgm = pnm("P5", 2, 2, 255, 100, 110, 120, 200);
		final Frame grey = CEClient.readTexture(new ByteArrayInputStream(pgm), "g.pgm", infos);
		assertInstanceOf(RGB8Frame.class, grey);
		// Each grey byte becomes three equal channels. The expected values equal a stretch of
		// 100..200 onto 0..255: 110 gives (110 - 100) * 255 / 100 = 25.5, which becomes 25, and
		// 120 gives 51.
		assertArrayEquals(bytes(0, 0, 0, 25, 25, 25, 51, 51, 51, 255, 255, 255), pixels(grey));
		assertEquals("GREY8", infos.get("format"));

		// metadata without the optional offset, scale, noDataValue and geoTransform keeps their defaults
		infos.clear();
		new TextureInfo(("<attributable><attribute key=\"width\" type=\"int\" value=\"1\"/><attribute key=\"height\" type=\"int\" value=\"1\"/>"
				+ "<attribute key=\"format\" type=\"str\" value=\"RGB8\"/><attribute key=\"unit\" type=\"str\" value=\"\"/>"
				+ "<attribute key=\"projectionRef\" type=\"str\" value=\"\"/></attributable>").getBytes(StandardCharsets.UTF_8)).getMetadata(infos);
		assertEquals("0.0 1.0", infos.get("offset0") + " " + infos.get("scale0"));
	}

	@Test
	void encodedFramesAndFrameSinksWriteImagesThatReadBackTheSame() throws Exception {
		final File dir = Started.project("textures").getLocation().toFile();
		final ByteBuffer px = ByteBuffer.allocateDirect(8).put(bytes(1, 2, 3, 4, 5, 6, 7, 8));
		// The encoder is looked up by its id, and textureName sets the output name; the read from
		// dir shows that e.tif is written there.
		final EncoderOptions options = new EncoderOptions(CEClient.getEncoderInfo("standin.TextureEncoder"));
		options.put("textureName", "e.tif");
		CEClient.encodeTexture(new RGBA8Frame(2, 1, 1, px), false, null, options, new FileCallbacks(null, false, null, dir));
		final Frame rgba = CEClient.readTexture(new File(dir, "e.tif").toURI(), null);
		assertInstanceOf(RGBA8Frame.class, rgba);
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), pixels(rgba));

		// a sink writing the same file again flushes the texture it had cached
		final File out = new File(dir, "s.ppm");
		// Two rounds with different first bytes, 9 then 33: if the second read showed 9, loadImage
		// would have handed back the earlier image instead of the rewritten file.
		for (final int v : new int[] { 9, 33 }) {
			final PRTFrameSink sink = (PRTFrameSink) FrameSourceSinkRegistry.newSink(out);
			sink.setFrame(new RGB8Frame(1, 1, 1, ByteBuffer.allocateDirect(3).put(bytes(v, 7, 5))));
			assertNull(sink.getLastError());
			assertArrayEquals(bytes(v, 7, 5), pixels(CEUtilities.loadImage(out.getPath())));
		}

		final PRTFrameSink toStream = (PRTFrameSink) FrameSourceSinkRegistry.newSink(out);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// With a stream set, the sink writes its TIFF data to the stream instead of the file, and
		// the bytes are read back under a .tif name.
		toStream.setStream(stream, "image/tiff");
		toStream.setFrame(new RGB8Frame(1, 1, 1, ByteBuffer.allocateDirect(3).put(bytes(4, 5, 6))));
		final Frame back = CEClient.readTexture(new ByteArrayInputStream(stream.toByteArray()), "s.tif", null);
		assertArrayEquals(bytes(4, 5, 6), pixels(back));
	}

	@Test
	void frameSourcesNormaliseGrey16AndKeepTheRange() throws Exception {
		// With max 65535, the byte pairs 1,0 and 2,0 are two big-endian 16-bit samples: 256 and
		// 512.
		final File pgm = file("textures", "assets/g16.pgm", pnm("P5", 2, 1, 65535, 1, 0, 2, 0));
		final StillFrameSource source = (StillFrameSource) FrameSourceSinkRegistry.newSource(pgm);
		assertInstanceOf(PRTFrameSource.class, source);
		final Frame frame = source.getFrame(0);
		assertInstanceOf(Grey16Frame.class, frame);
		// Each sample is normalised to the range, so 256 becomes bytes 0,0 and 512 becomes bytes
		// 255,255, while range_min and range_max keep the raw values.
		assertArrayEquals(bytes(0, 0, 255, 255), pixels(frame));
		assertEquals("256.0 512.0", source.getMetaData().get("range_min") + " " + source.getMetaData().get("range_max"));
	}

	@Test
	void undecodableOrMissingImagesFail() throws Exception {
		final File junk = file("textures", "assets/junk.ppm", "not an image".getBytes(StandardCharsets.US_ASCII));
		// The URI and stream variants both throw; twelve zero bytes match no image format.
		assertThrows(CEClientException.class, () -> CEClient.readTexture(junk.toURI(), null));
		assertThrows(CEClientException.class,
				() -> CEClient.readTexture(new ByteArrayInputStream(new byte[12]), "junk.ppm", null));
		// loadImage gives null rather than throwing, both for bad content and for a missing file,
		// while a builtin: name resolves without any file.
		assertNull(CEUtilities.loadImage(junk.getPath()));
		assertNull(CEUtilities.loadImage(new File(junk.getParentFile(), "missing.ppm").getPath()));
		assertNotNull(CEUtilities.loadImage("builtin:uvtest"));
	}

	@Test
	void assetPathsResolveInTheAssetsFolderTheProjectAndTheWorkspace() throws Exception {
		final String rule = file("textures", "rules/r.cga", new byte[0]).getPath();
		final String inAssets = file("textures", "assets/tex/x.ppm", new byte[1]).getPath();
		final String inProject = file("textures", "y.ppm", new byte[1]).getPath();
		final String elsewhere = file("other-textures", "assets/z.ppm", new byte[1]).getPath();
		// A relative path is looked up first in the rule project's assets folder, then at the
		// project root.
		assertEquals(inAssets, CEUtilities.buildAbsoluteAssetPath(rule, "tex/x.ppm"));
		assertEquals(inProject, CEUtilities.buildAbsoluteAssetPath(rule, "y.ppm"));
		// A leading '/' makes it a workspace path whose first segment is the project.
		assertEquals(elsewhere, CEUtilities.buildAbsoluteAssetPath(rule, "/other-textures/assets/z.ppm"));
		// z.ppm lies only in another project, so the relative name finds nothing; without a rule
		// path there is nothing to resolve against.
		assertNull(CEUtilities.buildAbsoluteAssetPath(rule, "z.ppm"));
		assertNull(CEUtilities.buildAbsoluteAssetPath(null, "y.ppm"));

		// a rule of a library project falls back to the current project's assets
		final String libRule = file("zz-ce.lib", "rules/r.cga", new byte[0]).getPath();
		final IFile current = CEFolder.getCurrentProject().getFile("assets/fallback.ppm");
		// If the assets folder was already there, the finally block deletes only the file;
		// otherwise it deletes the folder it made, leaving the current project as it was.
		final boolean hadAssets = current.getParent().exists();
		Started.file(current.getProject(), current.getProjectRelativePath().toString(), new byte[1]);
		try {
			assertEquals(current.getLocation().toFile().getPath(), CEUtilities.buildAbsoluteAssetPath(libRule, "fallback.ppm"));
		} finally {
			(hadAssets ? current : current.getParent()).delete(true, null);
		}
	}
}
