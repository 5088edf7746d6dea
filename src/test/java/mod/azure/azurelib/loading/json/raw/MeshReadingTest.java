/*
 * Tests JSON reading of polygon lists, poly meshes and skinned meshes through one Gson that
 * carries the library's adapters, checking both the parsed values and the errors for rejected
 * input. Rejections are matched by a substring of the message, so path prefixes such as
 * polys[0][2] and the skinned mesh name are part of what is asserted.
 */
package mod.azure.azurelib.loading.json.raw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import org.junit.jupiter.api.Test;

class MeshReadingTest {
    /**
     * PolyMesh has no adapter of its own, so a lambda passes each object to PolyMesh.read with the
     * context that resolves PolysUnion.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(PolysUnion.class, PolysUnion.deserializer())
            .registerTypeAdapter(SkinnedMesh.class, SkinnedMesh.deserializer())
            .registerTypeAdapter(PolyMesh.class,
                    (JsonDeserializer<PolyMesh>) (json, type, context) -> PolyMesh.read(json.getAsJsonObject(), context))
            .create();

    static void assertError(Class<?> type, String json, String message) {
        // The JSON string is also the failure message, so it names the input that did not throw.
        JsonParseException e = assertThrows(JsonParseException.class, () -> GSON.fromJson(json, type), json);
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void readsPolygonList() {
        PolysUnion polys = GSON.fromJson("[[[0], [1, 2], [2, 3, 4]]]", PolysUnion.class);
        // A polygon list has no shorthand type, so the type stays null.
        assertNull(polys.type());
        // Missing corner indices repeat the position index: [0] becomes {0, 0, 0} and [1, 2]
        // becomes {1, 2, 1}.
        assertArrayEquals(new int[][]{{0, 0, 0}, {1, 2, 1}, {2, 3, 4}}, polys.union()[0]);
        assertEquals(PolysUnion.Type.TRI, GSON.fromJson("'tri_list'", PolysUnion.class).type());
        assertEquals(PolysUnion.Type.QUAD, GSON.fromJson("'quad_list'", PolysUnion.class).type());
    }

    @Test
    void rejectsBadPolygons() {
        assertError(PolysUnion.class, "'hex_list'", "unknown shorthand 'hex_list'");
        assertError(PolysUnion.class, "[[[0], [1]]]", "polys[0]: needs at least 3 corners");
        assertError(PolysUnion.class, "[[[0], [1], []]]", "polys[0][2]: must list at least a position index");
        assertError(PolysUnion.class, "[[[0], [1.5], [2]]]", "polys[0][1]: must be a whole number");
        // A negative index gets the same whole-number message as a fraction.
        assertError(PolysUnion.class, "[[[0], [1], [2, -1]]]", "polys[0][2]: must be a whole number");
        assertError(PolysUnion.class, "5", "must be either string or array");
    }

    @Test
    void readsPolygonMesh() {
        PolyMesh mesh = GSON.fromJson("{normalized_uvs: true, positions: [[1, 2, 3]], normals: [[0, 1, 0]],"
                + " uvs: [[0.5, 0.25]], polys: 'quad_list'}", PolyMesh.class);
        assertTrue(mesh.usesNormalizedUVs());
        assertArrayEquals(new double[][]{{1, 2, 3}}, mesh.positions());
        assertArrayEquals(new double[][]{{0, 1, 0}}, mesh.normals());
        assertArrayEquals(new double[][]{{0.5, 0.25}}, mesh.uvs());
        assertEquals(PolysUnion.Type.QUAD, mesh.polysUnion().type());

        PolyMesh empty = GSON.fromJson("{}", PolyMesh.class);
        assertFalse(empty.usesNormalizedUVs());
        // Absent lists come back as empty arrays rather than null, so their lengths sum to zero.
        assertEquals(0, empty.positions().length + empty.normals().length + empty.uvs().length);
        assertNull(empty.polysUnion());
    }

    @Test
    void rejectsBadVectors() {
        assertError(PolyMesh.class, "{positions: [[1, 2]]}", "positions[0]: must have 3 numbers, got 2");
        assertError(PolyMesh.class, "{uvs: [[0, 'a']]}", "uvs[0]: must be a number");
        // Component count, type and size are each checked per vector; here 1e300 is rejected as
        // too large.
        assertError(PolyMesh.class, "{normals: [[0, 1e300, 0]]}", "normals[0]: is too large");
    }

    @Test
    void readsSkinnedMesh() {
        // Each weights entry lists one position's influences as [joint] or [joint, weight]; a lone
        // [0] gets weight 1.
        SkinnedMesh mesh = GSON.fromJson("{name: 'arm', joints: ['upper', 'lower'], positions: [[0, 0, 0], [1, 0, 0]],"
                + " weights: [[[0]], [[0, 0.25], [1, 0.75]]], polys: [[[0], [1], [1]]]}", SkinnedMesh.class);
        assertEquals("arm", mesh.name());
        assertArrayEquals(new String[]{"upper", "lower"}, mesh.joints());
        assertArrayEquals(new int[][]{{0}, {0, 1}}, mesh.influenceJoints());
        // Weights are narrowed to float.
        assertArrayEquals(new float[][]{{1F}, {0.25F, 0.75F}}, mesh.influenceWeights());
        assertEquals(2, mesh.mesh().positions().length);

        // Without weights each position gets an empty influence list, and a missing name defaults
        // to mesh.
        SkinnedMesh unweighted = GSON.fromJson("{joints: ['root'], positions: [[0, 0, 0]]}", SkinnedMesh.class);
        assertEquals("mesh", unweighted.name());
        assertArrayEquals(new int[][]{{}}, unweighted.influenceJoints());
    }

    @Test
    void rejectsBadSkinnedMeshes() {
        String mesh = "{name: 'arm', joints: ['root'], positions: [[0, 0, 0]], ";
        // With a single joint, index 1 is out of range, so indices must be below the number of
        // joints.
        assertError(SkinnedMesh.class, mesh + "weights: [[[1]]]}",
                "skinned mesh 'arm': weights[0][0]: joint index 1 is out of range");
        // When weights is given, it must have exactly one entry per position; here it has zero
        // entries for one position.
        assertError(SkinnedMesh.class, mesh + "weights: []}", "skinned mesh 'arm': weights: needs one entry per position");
        assertError(SkinnedMesh.class, mesh + "weights: [[[0, -1]]]}", "skinned mesh 'arm': weights[0][0]: weight must not be negative");
        // Polygons inside a skinned mesh get the same corner check, with the mesh name as a
        // prefix.
        assertError(SkinnedMesh.class, mesh + "polys: [[[0]]]}", "skinned mesh 'arm': polys[0]: needs at least 3 corners");
        assertError(SkinnedMesh.class, "{joints: []}", "skinned mesh 'mesh': joints: must list at least one bone");
        // A top-level array is refused with a message of its own.
        assertError(SkinnedMesh.class, "[]", "skinned mesh entries must be objects");
    }
}
