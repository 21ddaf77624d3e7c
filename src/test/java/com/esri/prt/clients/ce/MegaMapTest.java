/*
 * Packs key-value pairs of each supported type into a MegaMap, one map per close(), and checks
 * that toMaps reads every value back with its type.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Maps packed by MegaMap/MegaString read back through CEClient.unpack. */
@ExtendWith(Started.class)
class MegaMapTest {

	@Test
	void packedMapsUnpackToTheirValues() {
		final MegaMap mm = new MegaMap(new MegaString("test"), 3, false);
		final boolean[] bits = { true, false, true, true, false, false, true, false, true, true };
		mm.add("b", true);
		mm.add("i", 7);
		mm.add("d", 2.5);
		mm.add("s", "text");
		mm.add("ba", bits);
		mm.add("ia", new int[] { 1, -2, 3 });
		mm.add("da", new double[] { 0.5, 1e9 });
		mm.add("sa", new String[] { "text", "other" });
		mm.add("empty", new int[0]);
		// A null value adds no key, so the first map ends with nine entries from its ten adds.
		mm.add("skipped", (Object) null);
		mm.close();
		mm.add("b", false);
		mm.add("b2", true);
		// Each close ends one map: the second holds b false and b2 true, and the third close
		// leaves an empty map.
		mm.close();
		mm.close();

		final List<Map<String, Object>> maps = mm.toMaps();
		assertEquals(3, maps.size());
		final Map<String, Object> m = maps.get(0);
		assertEquals(9, m.size());
		assertEquals(Boolean.TRUE, m.get("b"));
		assertEquals(7, m.get("i"));
		assertEquals(2.5, m.get("d"));
		assertEquals("text", m.get("s"));
		assertArrayEquals(bits, (boolean[]) m.get("ba"));
		assertArrayEquals(new int[] { 1, -2, 3 }, (int[]) m.get("ia"));
		assertArrayEquals(new double[] { 0.5, 1e9 }, (double[]) m.get("da"));
		assertArrayEquals(new String[] { "text", "other" }, (String[]) m.get("sa"));
		// An empty array comes back as an empty array, not as a missing key.
		assertArrayEquals(new int[0], (int[]) m.get("empty"));
		assertEquals(Map.of("b", false, "b2", true), maps.get(1));
		assertEquals(Map.of(), maps.get(2));
	}
}
