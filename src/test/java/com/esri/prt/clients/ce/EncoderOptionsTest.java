package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;

import com.esri.prt.clients.ce.IDerivable.Generate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Encoder options: validation against the encoder's defaults, its cache, per-layer options and option lists. */
@ExtendWith(Started.class)
class EncoderOptionsTest {

	private static EncoderOptions obj(final Object... keyValues) {
		final EncoderOptions o = new EncoderOptions(CEClient.getEncoderInfo("standin.OBJEncoder"));
		// Keys sit at even indices with each value right after; an odd count would index past the
		// end.
		for (int i = 0; i < keyValues.length; i += 2)
			o.put((String) keyValues[i], keyValues[i + 1]);
		return o;
	}

	private static List<String> encoders(final EncoderOptionsList list) {
		final List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			ids.add(list.get(i).getEncoderInfo().getID().replaceFirst(".*\\.", ""));
		return ids;
	}

	@Test
	void validateFillsTheEncodersDefaultsAndKeepsGivenValues() throws Exception {
		final EncoderOptions o = obj("faces", "triangles", "errorHandling", IPRTDelegate.ErrorHandling.IGNORE);
		o.putState("faces", EncoderOptions.OptionState.DISABLED);
		CEClient.validate(o);
		assertEquals("triangles", o.get("faces"));
		// The enum given for errorHandling is stored as its ordinal, while faces and its DISABLED
		// state stay as given. scale, baseName and layerEnabled come from the defaults.
		assertEquals(IPRTDelegate.ErrorHandling.IGNORE.ordinal(), o.get("errorHandling"));
		assertEquals(EncoderOptions.OptionState.DISABLED, o.getState("faces"));
		assertEquals(1.0, o.get("scale"));
		assertEquals("model", o.get("baseName"));
		assertArrayEquals(new boolean[] { true }, (boolean[]) o.get("layerEnabled"));

		final EncoderOptions copy = o.copy();
		assertTrue(CEClient.optionsEquals(o, copy));
		// The copy equals the original yet holds its own layerEnabled array, so writing into one
		// array leaves the other unchanged.
		assertNotSame(o.get("layerEnabled"), copy.get("layerEnabled"));
	}

	@Test
	void validateCachesUpTo32OptionSets() throws Exception {
		// a cache hit hands back the cached result, keys in the order of the options validated first
		final String first = "[faces, layerEnabled, scale, baseName, errorHandling]";
		CEClient.validate(obj("faces", "triangles", "layerEnabled", new boolean[] { false, true }));
		// These are the first set's values in another key order, so this is a hit and the options
		// take the cached keys in the cached order.
		final EncoderOptions hit = obj("layerEnabled", new boolean[] { false, true }, "faces", "triangles");
		CEClient.validate(hit);
		assertEquals(first, hit.keySet().toString());
		((boolean[]) hit.get("layerEnabled"))[0] = true;

		// Had the write into hit's array reached the cache, this set would hit. Its own key order
		// shows the cached array was untouched.
		final EncoderOptions changed = obj("layerEnabled", new boolean[] { true, true }, "faces", "triangles");
		CEClient.validate(changed);
		assertEquals("[layerEnabled, faces, scale, baseName, errorHandling]", changed.keySet().toString());

		// The first set, changed and these 30 fillers make 32 cached sets, so the first set still
		// hits.
		for (int i = 0; i < 30; i++)
			CEClient.validate(obj("baseName", "filler-" + i));
		final EncoderOptions again = obj("layerEnabled", new boolean[] { false, true }, "faces", "triangles");
		CEClient.validate(again);
		assertEquals(first, again.keySet().toString());
		assertArrayEquals(new boolean[] { false, true }, (boolean[]) again.get("layerEnabled"));

		// This 33rd set evicts the first set, even though that set was hit just above. A hit does
		// not renew an entry, so the evicted query keeps its own key order.
		CEClient.validate(obj("baseName", "filler-30"));
		final EncoderOptions evicted = obj("layerEnabled", new boolean[] { false, true }, "faces", "triangles");
		CEClient.validate(evicted);
		assertEquals("[layerEnabled, faces, scale, baseName, errorHandling]", evicted.keySet().toString());
	}

	@Test
	void perLayerOptionsHoldOneValuePerLayer() {
		final EncoderOptions o = obj();
		// Of the OBJ options only layerEnabled is per layer, and its three values start from the
		// default true.
		final LinkedHashMap<String, LayerEncoderOption> layers = o.getLayerOptions(3, new String[] { "a", "b", "c" });
		assertEquals("[layerEnabled]", layers.keySet().toString());
		final LayerEncoderOption l = layers.get("layerEnabled");
		assertEquals("Export layer", l.getLabel());
		assertArrayEquals(new boolean[] { true, true, true }, (boolean[]) l.getValue());

		l.setValue(1, false);
		l.setOverride(2);
		// Index 2 is overridden, so the given FALSE replaces it in the options while the layer
		// keeps true there; index 1 carries its own false.
		l.toEncoderOptions(o, Boolean.FALSE);
		assertArrayEquals(new boolean[] { true, false, false }, (boolean[]) o.get("layerEnabled"));
		assertArrayEquals(new boolean[] { true, false, true }, (boolean[]) l.getValue());
		// With null, the overridden index takes the layer's own value, true.
		l.toEncoderOptions(o, null);
		assertArrayEquals(new boolean[] { true, false, true }, (boolean[]) o.get("layerEnabled"));
	}

	@Test
	void layerVariantsCollectTheirIndices() {
		final LayerVariantToIntList map = new LayerVariantToIntList();
		map.add(new float[] { 1, 0 }, 0);
		map.add(new float[] { 0, 1 }, 1);
		map.add(new float[] { 1, 0 }, 2);
		map.setImmutable();
		// Three adds of two distinct variants give two entries, and the variant added twice
		// collects indices 0 and 2.
		assertEquals(2, map.getSize());
		final int i = map.getIndex(new float[] { 1, 0 });
		assertArrayEquals(new float[] { 1, 0 }, map.getLayerVariantAt(i));
		assertArrayEquals(new int[] { 0, 2 }, map.getIntListAt(i).toSimpleArray());
		// A variant with an extra trailing zero finds the same entry, and the unknown {2, 2} gets
		// 2, the number of entries.
		assertEquals(i, map.getIndex(new float[] { 1, 0, 0 }));
		assertEquals(2, map.getIndex(new float[] { 2, 2 }));
	}

	@Test
	void generateSetsBringTheirEncoders() throws Exception {
		assertEquals(List.of("CGAPrintEncoder", "CGAErrorEncoder", "CGAReportEncoder"),
				encoders(new EncoderOptionsList(EnumSet.copyOf(Generate.EXPORT))));
		assertEquals(List.of("ShapeRenderEncoder"), encoders(new EncoderOptionsList(EnumSet.copyOf(Generate.FOR_SHAPE_RENDER))));
		assertEquals(List.of("CGAErrorEncoder", "RenderEncoder"),
				encoders(new EncoderOptionsList(EnumSet.copyOf(Generate.DERIVE_FOR_RENDER_ONLY))));

		final EncoderOptionsList readBack = new EncoderOptionsList(EnumSet.copyOf(Generate.GEOMETRY_READBACK),
				"origin", new double[] { 1, 2, 3 }, "errorHandling", IPRTDelegate.ErrorHandling.NONE, "matBitMask", 3);
		assertEquals(List.of("CGAPrintEncoder", "GeometryEncoder"), encoders(readBack));
		// origin reaches the last encoder, the geometry one, but matBitMask does not.
		assertArrayEquals(new double[] { 1, 2, 3 }, (double[]) readBack.getLast().get("origin"));
		assertNull(readBack.getLast().get("matBitMask"));

		final EncoderOptionsList render = new EncoderOptionsList(EnumSet.of(Generate.RENDER_HANDLE, Generate.SHAPE_RENDER),
				"matBitMask", 3, "editModels", new int[] { 4, 5 });
		// Values are looked up by the Generate element they were given for. An element missing
		// from the list yields 0 or null.
		assertEquals(3, render.getInt(Generate.SHAPE_RENDER, "matBitMask"));
		assertArrayEquals(new int[] { 4, 5 }, render.getIntArray(Generate.RENDER_HANDLE, "editModels"));
		assertEquals(0, render.getInt(Generate.GEOMETRY, "matBitMask"));
		assertNull(render.getIntArray(Generate.GEOMETRY, "editModels"));
	}
}
