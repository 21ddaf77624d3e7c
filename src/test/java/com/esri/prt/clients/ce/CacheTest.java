/*
 * Checks that textures read through CEClient.readTexture stay cached after their file changes, and
 * that each flush path makes the next read see the new pixels. Every texture is a one-pixel binary
 * PPM in the texture-cache project, so a read compares three bytes. change() rewrites a file
 * without the workspace seeing it, which keeps the cache stale until a flush. file() writes
 * through the workspace instead. The last test also reaches the on-disk pixel cache, where each
 * file is named by the MD5 of its pixel bytes.
 */
package com.esri.prt.clients.ce;

import static com.esri.prt.clients.ce.TextureTest.bytes;
import static com.esri.prt.clients.ce.TextureTest.pixels;
import static com.esri.prt.clients.ce.TextureTest.pnm;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.esri.cgac.AbstractCodecInfo.ContentType;

/** The engine's cache of textures, its disk cache and its flushes. */
@ExtendWith(Started.class)
class CacheTest {

	private static File file(final String name, final int... rgb) throws Exception {
		return TextureTest.file("texture-cache", "assets/" + name, pnm("P6", 1, 1, 255, rgb));
	}

	/** Changes the file behind the workspace's back: the cache is not told. */
	private static void change(final File file, final int... rgb) throws Exception {
		Files.write(file.toPath(), pnm("P6", 1, 1, 255, rgb));
	}

	private static void assertReads(final URI uri, final int... rgb) throws Exception {
		assertArrayEquals(bytes(rgb), pixels(CEClient.readTexture(uri, null)));
	}

	@Test
	void flushedTexturesAreReadAnew() throws Exception {
		final File f = file("c.ppm", 1, 2, 3);
		final URI uri = f.toURI();
		assertReads(uri, 1, 2, 3);
		// The read after this still gives 1, 2, 3 because it is served from the cache. Each later
		// change, flush and read step checks one more flush path the same way.
		change(f, 4, 5, 6);
		assertReads(uri, 1, 2, 3);
		CEClient.flushCacheEntry(ContentType.CT_TEXTURE, uri);
		assertReads(uri, 4, 5, 6);
		change(f, 7, 8, 9);
		CEClient.flushCacheEntries(new String[] { uri.toASCIIString() });
		assertReads(uri, 7, 8, 9);
		change(f, 10, 11, 12);
		CEClient.flushAllCacheEntries();
		assertReads(uri, 10, 11, 12);
		change(f, 13, 14, 15);
		new CEClient.PurgeHandler().purge();
		assertReads(uri, 13, 14, 15);
	}

	@Test
	void flushesFindTheContentTypeByExtensionOrFragmentMimeType() throws Exception {
		// The .bin extension names no texture type, so only the typed URI's fragment can tell a
		// flush that this entry is a texture.
		final URI plain = file("b.bin", 1, 1, 1).toURI();
		final URI typed = URI.create(plain + "#mimetype=image/x-portable-pixmap");
		assertReads(plain, 1, 1, 1);
		assertReads(typed, 1, 1, 1);
		change(new File(plain), 2, 2, 2);
		// A geometry flush of the typed URI and a flush of the plain URI both leave the texture
		// entries, as the two stale reads below show.
		CEClient.flushCacheEntry(ContentType.CT_GEOMETRY, typed);
		CEClient.flushCacheEntries(new String[] { plain.toASCIIString() });
		assertReads(plain, 1, 1, 1);
		assertReads(typed, 1, 1, 1);
		CEClient.flushCacheEntries(new String[] { typed.toASCIIString() });
		assertReads(typed, 2, 2, 2);
	}

	@Test
	void workspaceChangesFlushTheirTextures() throws Exception {
		final File f = file("bild-\u00e4.ppm", 1, 2, 3);
		assertReads(f.toURI(), 1, 2, 3);
		// Rewriting through the workspace, here under a non-ASCII file name, is enough for the
		// next read to see the new pixels without a flush.
		file("bild-\u00e4.ppm", 4, 5, 6);
		assertReads(f.toURI(), 4, 5, 6);
	}

	@Test
	void texturesOfEqualContentShareAnEntryAndAreFlushedApart() throws Exception {
		final File one = file("one.ppm", 9, 9, 9), two = file("two.ppm", 9, 9, 9);
		assertReads(one.toURI(), 9, 9, 9);
		assertReads(two.toURI(), 9, 9, 9);
		change(one, 1, 1, 1);
		change(two, 2, 2, 2);
		// Both files hold pixels 9, 9, 9. Flushing two drops only its own key, so one keeps
		// reading its stale pixels while two reads 2, 2, 2.
		CEClient.flushCacheEntries(new String[] { two.toURI().toASCIIString() });
		assertFalse(PRTCache.getDefault().contains(two.toURI().toASCIIString()));
		assertTrue(PRTCache.getDefault().contains(one.toURI().toASCIIString()));
		assertReads(two.toURI(), 2, 2, 2);
		assertReads(one.toURI(), 9, 9, 9);
	}

	@Test
	void flushAllKeepsThePixelsInTheDiskCache() throws Exception {
		final int[] rgb = { 31, 41, 59 };
		final URI uri = file("disk.ppm", rgb).toURI();
		assertReads(uri, rgb);
		// The blob's path comes from the MD5 hex of the three raw pixel bytes: the first six hex
		// digits name the folder and the whole digest names the file.
		final String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes(rgb)));
		final File blob = new File(System.getProperty("java.io.tmpdir"),
				".prtcache/CACHE_TYPE_PIXELDATA/" + md5.substring(0, 6) + "/" + md5);
		assertArrayEquals(bytes(rgb), Files.readAllBytes(blob.toPath()));
		assertTrue(new File(Started.workspace, ".prtcache").isDirectory());

		CEClient.flushAllCacheEntries();
		// After flushAll the next read returns the zeros written into the blob, so the pixels come
		// back from the disk cache, not from the file.
		Files.write(blob.toPath(), bytes(0, 0, 0));
		try {
			assertReads(uri, 0, 0, 0);
		} finally {
			// Deleting the altered blob and flushing in finally keeps the zeros out of the reads
			// below even when the assertion fails.
			Files.delete(blob.toPath());
			CEClient.flushAllCacheEntries();
		}

		// a blob file lost from the disk cache reads as no frame, and once flushed, the image is read anew
		assertReads(uri, rgb);
		CEClient.flushAllCacheEntries();
		Files.delete(blob.toPath());
		assertNull(CEClient.readTexture(uri, null));
		CEClient.flushAllCacheEntries();
		assertReads(uri, rgb);
	}
}
