/*
 * Builds a PolyMesh from a JSON object. Each vector list is checked against its component count
 * and size limit, and polys is read through the registered PolysUnion adapter when it is present.
 */
package mod.azure.azurelib.loading.json.raw;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.Nullable;

/**
 * A Bedrock {@code poly_mesh}: positions, normals and uvs, and the polygons that index them.
 */
public record PolyMesh(boolean usesNormalizedUVs, double[][] positions, double[][] normals, double[][] uvs,
        @Nullable PolysUnion polysUnion) {
    public static PolyMesh read(JsonObject obj, JsonDeserializationContext context) {
        // An absent flag deserializes to null, which the equality check below turns into false.
        Boolean normalizedUVs = context.deserialize(obj.get("normalized_uvs"), Boolean.class);
        double[][] positions = MeshValidation.vectors(obj.get("positions"), "positions", 3, MeshValidation.MAX_POSITIONS);
        double[][] normals = MeshValidation.vectors(obj.get("normals"), "normals", 3, MeshValidation.MAX_ATTRIBUTES);
        double[][] uvs = MeshValidation.vectors(obj.get("uvs"), "uvs", 2, MeshValidation.MAX_ATTRIBUTES);
        // Without polys the union stays null rather than empty.
        PolysUnion polys = obj.has("polys") ? context.deserialize(obj.get("polys"), PolysUnion.class) : null;
        return new PolyMesh(Boolean.TRUE.equals(normalizedUVs), positions, normals, uvs, polys);
    }
}
