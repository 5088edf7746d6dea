/*
 * Reads a skinned mesh from the JSON file named by the first argument, using Gson with the
 * PolysUnion and SkinnedMesh adapters. It prints the joints and each position's joint weights,
 * then bakes the polygon mesh into quads at a texture size taken from the arguments (16 by 16 by
 * default) and prints every quad corner. Last, it builds a shoulder and elbow bone tree in code
 * and prints the rest matrix of each mesh joint found in that tree.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import mod.azure.azurelib.loading.json.raw.Bone;
import mod.azure.azurelib.loading.json.raw.PolysUnion;
import mod.azure.azurelib.loading.json.raw.SkinnedMesh;
import mod.azure.azurelib.loading.object.BoneStructure;
import mod.azure.azurelib.loading.object.GeometryTree;
import mod.azure.azurelib.model.AzRestPose;
import mod.azure.azurelib.model.factory.primitive.MeshPolygons;

/**
 * A caller of the library: reads a skinned mesh, bakes it into quads and prints the rest
 * pose of its joints. Usage: SkinnedMeshExample FILE [TEXTURE_WIDTH TEXTURE_HEIGHT]
 */
public final class SkinnedMeshExample {
    public static void main(String[] args) throws IOException {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(PolysUnion.class, PolysUnion.deserializer())
                .registerTypeAdapter(SkinnedMesh.class, SkinnedMesh.deserializer())
                .create();
        SkinnedMesh mesh;
        try {
            // Only JsonParseException is handled here; a missing argument or an unreadable file
            // ends main with its own exception.
            mesh = gson.fromJson(Files.readString(Path.of(args[0])), SkinnedMesh.class);
        } catch (JsonParseException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
            // The compiler cannot know that System.exit does not return, so this return is what
            // lets it treat mesh as assigned below.
            return;
        }

        System.out.println("mesh " + mesh.name() + ", joints " + String.join(", ", mesh.joints()));
        for (int p = 0; p < mesh.influenceJoints().length; p++) {
            StringBuilder line = new StringBuilder("  position " + p + ":");
            for (int i = 0; i < mesh.influenceJoints()[p].length; i++) {
                // Each influence joint is an index into joints, paired with the weight in the same
                // slot; with joints upper and lower, weights [[0, 0.25], [1, 0.75]] print
                // upper=0.25 lower=0.75.
                line.append(' ').append(mesh.joints()[mesh.influenceJoints()[p][i]])
                        .append('=').append(mesh.influenceWeights()[p][i]);
            }
            System.out.println(line);
        }

        // Both sizes need a third argument, so a width given alone is ignored and 16 is used.
        float width = args.length > 2 ? Float.parseFloat(args[1]) : 16;
        float height = args.length > 2 ? Float.parseFloat(args[2]) : 16;
        MeshPolygons quads = MeshPolygons.bake(mesh.mesh(), width, height);
        System.out.println(quads.quadCount() + " quads");
        // Each quad has four corners, so corner / 4 is its quad; positions are x, y, z triples
        // reached through cornerPosition, while normals and uvs are stored per corner in threes
        // and twos.
        for (int corner = 0; corner < quads.quadCount() * 4; corner++) {
            int p = quads.cornerPosition(corner);
            System.out.printf("  quad %d: pos (%.4f, %.4f, %.4f) normal (%.3f, %.3f, %.3f) uv (%.4f, %.4f)%n",
                    corner / 4, quads.position(p * 3), quads.position(p * 3 + 1), quads.position(p * 3 + 2),
                    quads.cornerNormal(corner * 3), quads.cornerNormal(corner * 3 + 1),
                    quads.cornerNormal(corner * 3 + 2), quads.cornerUv(corner * 2), quads.cornerUv(corner * 2 + 1));
        }

        // The bone tree would come from the geometry file; here it is built in code.
        BoneStructure elbow = new BoneStructure(
                new Bone("elbow", new double[]{2, 8, 0}, new double[]{0, 0, 30}), Map.of());
        BoneStructure shoulder = new BoneStructure(
                new Bone("shoulder", new double[]{2, 0, 0}, null), Map.of("elbow", elbow));
        AzRestPose pose = AzRestPose.of(new GeometryTree(Map.of("shoulder", shoulder)));
        for (String joint : mesh.joints()) {
            // Joints that are not in the tree are skipped, since modelMatrix gives null for them.
            if (pose.contains(joint)) {
                System.out.println("rest matrix of " + joint + ":\n" + pose.modelMatrix(joint));
            }
        }
    }
}
