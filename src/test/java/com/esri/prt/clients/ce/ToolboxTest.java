/*
 * Checks that each CEToolbox mesh clean-up and each ThreadSafeDomain footprint operation gives
 * back the expected result, and that merging meshes keeps the face counts of each part.
 */
package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.host.Shape;

/** The mesh clean-ups and footprint operations reach the engine and hand back its results. */
@ExtendWith(Started.class)
class ToolboxTest {

	@Test
	void meshAndFootprintOperationsReturnTheEnginesResults() {
		// One triangle: three vertices at y 0, indices 0,1,2 and one face count of 3.
		final MeshWrapper mesh = new MeshWrapper("m", new float[] { 0, 0, 0, 1, 0, 0, 1, 0, 1 }, new int[] { 0, 1, 2 },
				null, null, new int[] { 3 }, new int[0], new String[] { null }, new int[] { 0 });
		// assertSame: each operation must hand back the very MeshWrapper it was given.
		assertSame(mesh, CEToolbox.mergeVertices(mesh, .1f));
		assertSame(mesh, CEToolbox.removeVerticesColinear(mesh, 1, true));
		assertSame(mesh, CEToolbox.removeEdgesCoplanar(mesh, 1, false));
		assertSame(mesh, CEToolbox.removeFacesDouble(mesh, true));
		assertSame(mesh, CEToolbox.removeFacesZero(mesh, .1f));
		assertSame(mesh, CEToolbox.removeEdgesZero(mesh, .1f));
		assertSame(mesh, CEToolbox.conformNormals(mesh));
		// a shape's mesh has no holes slot
		final MeshWrapper merged = MeshWrapper.mergeMeshWrappers("mm",
				new MeshWrapper[] { mesh, new MeshWrapper(Shape.rectangle("r", 0, 0, 4, 4).getGeometryContainer()) });
		// The face counts follow the order of the meshes: the triangle's 3, then the rectangle's
		// 4.
		assertArrayEquals(new int[] { 3, 4 }, merged.getFaceCounts());
		// A 4x4 square in the xz plane as x,y,z triples; each operation is expected to return
		// these coordinates unchanged.
		final float[] footprint = { 0, 0, 0, 4, 0, 0, 4, 0, 4, 0, 0, 4 };
		assertArrayEquals(footprint, ThreadSafeDomain.computeOffset(1, footprint));
		assertArrayEquals(footprint, ThreadSafeDomain.computeSkeleton(footprint));
		assertArrayEquals(footprint, ThreadSafeDomain.convexify(footprint));
	}
}
