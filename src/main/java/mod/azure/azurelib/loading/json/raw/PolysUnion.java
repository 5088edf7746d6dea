/*
 * Reads the polys value of a mesh, which is either a shorthand string naming a list layout or an
 * explicit array of polygons. In the array form, each polygon has 3 to 64 corners and each corner
 * is stored as exactly three non-negative indices, the first being the position index. The
 * shorthand form keeps only its Type and an empty polygon array. Counts are checked against
 * MeshValidation limits before allocating, and errors name the bad element by path.
 */
package mod.azure.azurelib.loading.json.raw;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * union[p][c] is a three-element corner; type is set only by the shorthand form and is null for an
 * explicit array.
 */
public record PolysUnion(int[][][] union, @Nullable Type type) {
    public static JsonDeserializer<PolysUnion> deserializer() throws JsonParseException {
        return (json, type, context) -> {
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
                // Gson matches the string against the @SerializedName values, so "tri_list" gives
                // TRI, and an unknown string gives null, which is rejected below.
                Type shorthand = context.deserialize(json.getAsJsonPrimitive(), Type.class);
                if (shorthand == null) {
                    throw new JsonParseException(
                            "polys: unknown shorthand '" + json.getAsString() + "', expected tri_list or quad_list"
                    );
                }
                return new PolysUnion(new int[0][][], shorthand);
            } else if (json.isJsonArray()) {
                JsonArray polygons = json.getAsJsonArray();
                // Checked before the outer array is allocated, so an oversized list fails without
                // a large allocation.
                MeshValidation.checkCount("polys", polygons.size(), MeshValidation.MAX_POLYGONS);

                int[][][] union = new int[polygons.size()][][];
                for (int p = 0; p < polygons.size(); p++) {
                    String polygon = "polys[" + p + "]";
                    JsonArray corners = MeshValidation.array(polygons.get(p), polygon);
                    // Fewer than 3 corners cannot form a polygon; the upper limit of 64 is checked
                    // next.
                    if (corners.size() < 3) {
                        throw MeshValidation.error(polygon, "needs at least 3 corners, got " + corners.size());
                    }
                    MeshValidation.checkCount(polygon, corners.size(), MeshValidation.MAX_POLYGON_CORNERS);

                    union[p] = new int[corners.size()][];
                    for (int c = 0; c < corners.size(); c++) {
                        String at = polygon + "[" + c + "]";
                        JsonArray attributes = MeshValidation.array(corners.get(c), at);
                        if (attributes.size() == 0) {
                            throw MeshValidation.error(at, "must list at least a position index");
                        }
                        // Up to three indices; absent ones reuse the position index.
                        int[] corner = new int[3];
                        // For example, [5] becomes {5,5,5} and [5,2] becomes {5,2,5}; a fourth
                        // index or later is ignored, and corner[0] is always set first because
                        // attributes is non-empty.
                        for (int a = 0; a < 3; a++) {
                            corner[a] = a < attributes.size()
                                    ? MeshValidation.index(attributes.get(a), at)
                                    : corner[0];
                        }
                        union[p][c] = corner;
                    }
                }

                return new PolysUnion(union, null);
            }

            // Numbers, booleans and objects all end here.
            throw new JsonParseException("Invalid format for PolysUnion, must be either string or array");
        };
    }

    @Nullable
    public Type type() {
        return type;
    }

    @SuppressWarnings("unused")
    public enum Type {
        @SerializedName("quad_list")
        QUAD,
        @SerializedName("tri_list")
        TRI;

        public int cornerCount() {
            // Corners per polygon implied by the shorthand: 4 for quad_list, 3 for tri_list.
            return this == QUAD ? 4 : 3;
        }
    }
}
