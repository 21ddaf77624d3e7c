package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.esri.cgac.AbstractCodecInfo.ContentType;

import org.corebounce.caf.Flags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The engine's encoders and decoders as the plug-in lists them, and the metadata of their options. */
@ExtendWith(Started.class)
class CodecCatalogueTest {

	/**
	 * Collecting into a TreeSet makes the comparisons below ignore the order and any duplicates of
	 * the returned infos.
	 */
	private static Set<String> ids(final DecoderInfo[] infos) {
		final Set<String> ids = new TreeSet<>();
		for (final DecoderInfo i : infos)
			ids.add(i.getID());
		return ids;
	}

	@Test
	void catalogueListsTheEnginesCodecs() {
		final EncoderInfo obj = CEClient.getEncoderInfo("standin.OBJEncoder");
		assertTrue(Arrays.asList(CEClient.getEncoderInfos()).contains(obj));
		assertEquals("Wavefront OBJ", obj.getEncoderName());
		assertEquals(ContentType.CT_GEOMETRY, obj.getContentType());
		assertArrayEquals(new String[] { "obj" }, obj.getFileExtensions());
		assertTrue(obj.isCEExport());
		// The geometry encoder is listed but not flagged as a CE export, unlike the OBJ encoder.
		assertFalse(CEClient.getEncoderInfo(CEClient.GEOMETRY_ENCODER).isCEExport());
		assertNull(CEClient.getEncoderInfo("standin.NoSuchEncoder"));

		assertEquals(Set.of("standin.RuleFileDecoder", "standin.RulePackageDecoder", "standin.OBJDecoder", "standin.TextureDecoder"),
				ids(CEClient.getDecoderInfos()));
		// The only texture decoder comes back as the same instance from the ID lookup and from the
		// type filter.
		assertSame(CEClient.getDecoderInfo("standin.TextureDecoder"),
				CEClient.getDecoderInfos(EnumSet.of(ContentType.CT_TEXTURE))[0]);
		assertEquals(Set.of("standin.OBJDecoder", "standin.TextureDecoder"),
				ids(CEClient.getDecoderInfos(EnumSet.of(ContentType.CT_GEOMETRY, ContentType.CT_TEXTURE))));
		// A content type without decoders gives an empty array, not null.
		assertEquals(0, CEClient.getDecoderInfos(EnumSet.of(ContentType.CT_TABLE)).length);

		assertArrayEquals(new String[] { "ppm", "pgm", "tif" }, CEClient.ASSET_PIXMAP);
		assertArrayEquals(new String[] { "obj" }, CEClient.ASSET_GEOMETRY);
		// ASSET_EXTS is the pixmap extensions followed by the geometry ones.
		assertArrayEquals(new String[] { "ppm", "pgm", "tif", "obj" }, CEClient.ASSET_EXTS);
	}

	@Test
	void optionsTakeRangesEnumsLabelsOrderAndGroupsFromTheirAnnotations() {
		final EncoderInfo obj = CEClient.getEncoderInfo("standin.OBJEncoder");
		final EncoderOption scale = obj.getOption("scale");
		assertEquals(0.001, scale.getFlags().get(Flags.Flag.FIXED_MINIMUM));
		assertEquals(1000.0, scale.getFlags().get(Flags.Flag.FIXED_MAXIMUM));
		assertFalse(scale.getFlags().has(Flags.Flag.FIXED_LIST));
		// With no label of its own the label is the key, as here and for errorHandling; faces and
		// baseName carry their own labels.
		assertEquals("scale", scale.getLabel());
		assertArrayEquals(new String[] { "Geometry" }, scale.getGroupPath());
		assertEquals("Factor applied to all vertex coordinates.", scale.getFlags().get(Flags.Flag.TOOLTIP));

		final EncoderOption faces = obj.getOption("faces");
		assertArrayEquals(new String[] { "polygons", "triangles" }, (String[]) faces.getFlags().get(Flags.Flag.FIXED_LIST));
		assertFalse(faces.getFlags().has(Flags.Flag.FIXED_MINIMUM));
		assertEquals("Faces", faces.getLabel());
		assertEquals("triangles", faces.getEnumKey("triangles"));
		assertEquals("File name", obj.getOption("baseName").getLabel());
		assertArrayEquals(new String[] { "General" }, obj.getOption("baseName").getGroupPath());

		// by @Order; an option without annotations comes last
		final List<EncoderOption> sorted = new ArrayList<>();
		for (final String k : obj.getKeys())
			sorted.add(obj.getOption(k));
		// A null comparator sorts by the options' natural order.
		sorted.sort(null);
		assertEquals("[baseName, scale, faces, layerEnabled, errorHandling]", sorted.toString());
		assertEquals("errorHandling", obj.getOption("errorHandling").getLabel());

		assertFalse(obj.hasOption("missing"));
		assertNull(obj.getOption("missing"));
		// hasOption reports only keys the encoder declares: the attribute encoder has shapeId but
		// no name.
		final EncoderInfo attrs = CEClient.getEncoderInfo(CEClient.ATTR_EVAL_ENCODER);
		assertTrue(attrs.hasOption("shapeId"));
		assertFalse(attrs.hasOption("name"));
	}
}
