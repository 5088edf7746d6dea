/*
 * Tests baking a poly mesh into quads. Each case parses a one-joint skinned mesh, bakes it against
 * a 32 by 64 texture and checks the corner indices, positions, normals or uvs. The cases cover
 * triangles padded to quads, given and fallback normals, normalized uvs, splitting of concave
 * polygons and the tri_list shorthand.
 */
package mod.azure.azurelib.model.factory.primitive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import mod.azure.azurelib.loading.json.raw.PolysUnion;
import mod.azure.azurelib.loading.json.raw.SkinnedMesh;

import org.junit.jupiter.api.Test;

class MeshPolygonsTest {
	static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(PolysUnion.class, PolysUnion.deserializer())
			.registerTypeAdapter(SkinnedMesh.class, SkinnedMesh.deserializer())
			.create();

	static MeshPolygons bake(String fields) {
		return MeshPolygons.bake(GSON.fromJson("{joints: ['root'], " + fields + "}", SkinnedMesh.class).mesh(), 32, 64);
	}

	static final String SQUARE = "positions: [[0, 0, 0], [16, 0, 0], [16, 16, 0], [0, 16, 0]], ";

	@Test
	void bakesTriangleIntoDegenerateQuad() {
		MeshPolygons quads = bake("positions: [[0, 0, 0], [0, 16, 0], [16, 8, 4]], uvs: [[0, 0], [16, 0], [8, 32]],"
				+ " polys: [[[0], [1], [2]]]");
		assertEquals(1, quads.quadCount());
		// A triangle fills its fourth corner by repeating its last one.
		assertArrayEquals(new int[]{0, 1, 2, 2}, quads.cornerPositions());
		// Positions go from pixels to blocks with X negated, so (16, 8, 4) becomes (-1, 0.5,
		// 0.25).
		assertArrayEquals(new float[]{0, 0, 0, 0, 1, 0, -1, 0.5F, 0.25F}, quads.positions(), 0F);
		// Pixel uvs are divided by the 32 by 64 texture, so (8, 32) becomes (0.25, 0.5).
		assertArrayEquals(new float[]{0, 0, 0.5F, 0, 0.25F, 0.5F, 0.25F, 0.5F}, quads.cornerUvs());
		assertArrayEquals(new float[]{0, 0, 0.5F, 0.5F}, quads.uvBounds());
	}

	@Test
	void mirrorsGivenNormalsAndFallsBackToFaceNormal() {
		MeshPolygons quads = bake("positions: [[0, 0, 0], [16, 0, 0], [0, 16, 0]], normals: [[3, 0, 4], [0, 0, 0]],"
				+ " polys: [[[0, 0], [1, 1], [2, 5]]]");
		// Normal (3, 0, 4) normalizes to (0.6, 0, 0.8) and has its X negated. The zero normal and
		// the out-of-range index 5 both give the face normal (0, 0, 1), which the padded corner
		// repeats.
		assertArrayEquals(new float[]{-0.6F, 0, 0.8F, 0, 0, 1, 0, 0, 1, 0, 0, 1}, quads.cornerNormals(), 1e-6F);
	}

	@Test
	void keepsNormalizedUvs() {
		MeshPolygons quads = bake("normalized_uvs: true, positions: [[0, 0, 0], [0, 16, 0], [16, 0, 0]],"
				+ " uvs: [[0.5, 0.25]], polys: [[[0, 0, 0], [1, 0, 0], [2, 0, 0]]]");
		// Normalized uvs are kept as given and not divided by the texture size.
		assertArrayEquals(new float[]{0.5F, 0.25F, 0.5F, 0.25F, 0.5F, 0.25F, 0.5F, 0.25F}, quads.cornerUvs());
	}

	@Test
	void turnsConcaveQuadAtReflexCorner() {
		assertArrayEquals(new int[]{0, 1, 2, 3}, bake(SQUARE + "polys: [[[0], [1], [2], [3]]]").cornerPositions());
		MeshPolygons dart = bake("positions: [[0, 0, 0], [8, 8, 0], [16, 0, 0], [8, 16, 0]], polys: [[[0], [1], [2], [3]]]");
		// Corner 1 at (8, 8) is reflex, so the quad is rotated to start at that corner.
		assertArrayEquals(new int[]{1, 2, 3, 0}, dart.cornerPositions());
	}

	@Test
	void earClipsConcavePentagon() {
		MeshPolygons quads = bake("positions: [[0, 0, 0], [16, 0, 0], [16, 16, 0], [8, 4, 0], [0, 16, 0]],"
				+ " polys: [[[0], [1], [2], [3], [4]]]");
		assertEquals(3, quads.quadCount());
		float area = 0;
		for (int q = 0; q < 3; q++) {
			int a = quads.cornerPosition(q * 4) * 3, b = quads.cornerPosition(q * 4 + 1) * 3, c = quads.cornerPosition(q * 4 + 2) * 3;
			area += Math.abs((quads.position(b) - quads.position(a)) * (quads.position(c + 1) - quads.position(a + 1))
					- (quads.position(c) - quads.position(a)) * (quads.position(b + 1) - quads.position(a + 1))) / 2;
		}
		// The pentagon's shoelace area is 160 square pixels, which is 160/256 in blocks, so the
		// areas of the three triangles must add up to that.
		assertEquals(160F / 256F, area, 1e-6F);
	}

	@Test
	void bakesTriListAndSkipsPolygonsPastPositions() {
		MeshPolygons tris = bake("positions: [[0, 0, 0], [16, 0, 0], [0, 16, 0], [0, 0, 16], [16, 0, 16], [0, 16, 16]],"
				+ " polys: 'tri_list'");
		// tri_list takes positions three at a time and pads each triangle.
		assertArrayEquals(new int[]{0, 1, 2, 2, 3, 4, 5, 5}, tris.cornerPositions());
		// The polygon that cites position 9 when there are only four positions is dropped, leaving
		// one quad.
		assertEquals(1, bake(SQUARE + "polys: [[[0], [1], [9]], [[0], [1], [2]]]").quadCount());
	}
}
