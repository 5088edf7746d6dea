/*
 * Deserializes one skinned-mesh entry: it reads and checks the joint names, hands the same object
 * to PolyMesh.read for the polygon data, then reads the weights, whose entry count must equal the
 * mesh's position count. Joints are read first because each influence's joint index is
 * range-checked against their count. The mesh is read before the weights because its position
 * count sets how many weight entries are required. Any JsonParseException raised while reading is
 * rethrown with the mesh name prefixed.
 */
package mod.azure.azurelib.loading.json.raw;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.util.GsonHelper;

/**
 * A skinned mesh: one polygon mesh whose positions know which bones influence them.
 *
 * <p>The polygon-mesh fields are read by {@link PolyMesh#read} from the same object.
 * A skinned mesh adds two things:
 * <ul>
 *   <li>{@link #joints} — the bone names, in order; an influence's joint index points into this list;</li>
 *   <li>per-position {@code weights}, positional with the mesh positions: each entry lists the
 *       position's influences as {@code [jointIndex]} or {@code [jointIndex, weight]} pairs.</li>
 * </ul>
 */
@SuppressWarnings("unused")
public final class SkinnedMesh {
    private final String name;
    private final String[] joints;
    private final PolyMesh mesh;
    /**
     * Row p holds the joint indices influencing position p, each below joints.length; a row may be
     * empty.
     */
    private final int[][] influenceJoints;
    /**
     * Same shape as influenceJoints; [p][i] is the weight of joint influenceJoints[p][i], never
     * negative, and 1 where the file gave no weight.
     */
    private final float[][] influenceWeights;

    public static final String KEY = "azurelib:skinned_meshes";

    public SkinnedMesh(String name, String[] joints, PolyMesh mesh,
            int[][] influenceJoints, float[][] influenceWeights) {
        this.name = name;
        this.joints = joints;
        this.mesh = mesh;
        this.influenceJoints = influenceJoints;
        this.influenceWeights = influenceWeights;
    }

    public String name() {
        return name;
    }

    public String[] joints() {
        return joints;
    }

    public PolyMesh mesh() {
        return mesh;
    }

    /** Per-position joint indices, parallel to {@link #influenceWeights()}. */
    public int[][] influenceJoints() {
        return influenceJoints;
    }

    /** Per-position weights, parallel to {@link #influenceJoints()}. */
    public float[][] influenceWeights() {
        return influenceWeights;
    }

    public static JsonDeserializer<SkinnedMesh> deserializer() throws JsonParseException {
        return (json, type, context) -> {
            JsonObject obj = json.isJsonObject() ? json.getAsJsonObject() : null;
            if (obj == null) {
                throw new JsonParseException("skinned mesh entries must be objects");
            }

            String name = GsonHelper.m_13851_(obj, "name", "mesh");

            try {
                return read(obj, name, context);
            } catch (JsonParseException e) {
                // Keeps the original as the cause and prefixes the path, giving messages such as
                // skinned mesh 'arm': weights[3][0]: joint index 7 is out of range (the mesh has
                // 4).
                throw new JsonParseException("skinned mesh '" + name + "': " + e.getMessage(), e);
            }
        };
    }

    private static SkinnedMesh read(JsonObject obj, String name, JsonDeserializationContext context) {
        JsonArray jointArray = MeshValidation.array(obj.get("joints"), "joints");
        // An empty joint list is rejected before the limit of 256 is checked, so a usable list has
        // 1 to 256 names.
        if (jointArray.size() == 0) {
            throw MeshValidation.error("joints", "must list at least one bone");
        }
        MeshValidation.checkCount("joints", jointArray.size(), MeshValidation.MAX_JOINTS);

        String[] joints = new String[jointArray.size()];
        for (int i = 0; i < joints.length; i++) {
            JsonElement joint = jointArray.get(i);
            // Numbers, arrays and objects are rejected; only a JSON string counts as a bone name.
            if (!joint.isJsonPrimitive() || !joint.getAsJsonPrimitive().isString()) {
                throw MeshValidation.error("joints[" + i + "]", "must be a bone name");
            }
            joints[i] = joint.getAsString();
        }

        // The polygon-mesh fields are read from the same object.
        PolyMesh mesh = PolyMesh.read(obj, context);
        // The number of positions sets how many weight entries must follow.
        int positionCount = mesh.positions().length;

        if (!obj.has("weights")) {
            // No weights: every position gets an empty influence list.
            return new SkinnedMesh(name, joints, mesh,
                    new int[positionCount][0], new float[positionCount][0]);
        }

        JsonArray weightArray = MeshValidation.array(obj.get("weights"), "weights");
        // For example, a mesh with 8 positions and 7 weight entries fails here instead of leaving
        // a position without an influence row.
        if (weightArray.size() != positionCount) {
            throw MeshValidation.error("weights", "needs one entry per position: got "
                    + weightArray.size() + " for " + positionCount + " positions");
        }

        int[][] influenceJoints = new int[positionCount][];
        float[][] influenceWeights = new float[positionCount][];

        for (int p = 0; p < positionCount; p++) {
            String at = "weights[" + p + "]";
            JsonArray pairs = MeshValidation.array(weightArray.get(p), at);
            // Each position may list up to 64 influences; an empty list is allowed and gives an
            // empty row.
            MeshValidation.checkCount(at, pairs.size(), MeshValidation.MAX_LISTED_INFLUENCES);

            influenceJoints[p] = new int[pairs.size()];
            influenceWeights[p] = new float[pairs.size()];

            for (int i = 0; i < pairs.size(); i++) {
                String pairAt = at + "[" + i + "]";
                JsonArray pair = MeshValidation.array(pairs.get(i), pairAt);
                // [] and [0, 0.5, 1] are both rejected.
                if (pair.size() < 1 || pair.size() > 2) {
                    throw MeshValidation.error(pairAt, "must be [jointIndex] or [jointIndex, weight]");
                }

                int joint = MeshValidation.index(pair.get(0), pairAt);
                // With three joints, index 3 is out of range; index already rejects negatives.
                MeshValidation.checkIndex(joint, joints.length, pairAt, "joint");

                // A bare [jointIndex] counts as full weight 1; finiteFloat keeps the float cast
                // below from producing infinity.
                double weight = pair.size() > 1 ? MeshValidation.finiteFloat(pair.get(1), pairAt) : 1;
                // A zero weight is accepted; only values below zero fail.
                if (weight < 0) {
                    throw MeshValidation.error(pairAt, "weight must not be negative, got " + weight);
                }

                influenceJoints[p][i] = joint;
                influenceWeights[p][i] = (float) weight;
            }
        }

        return new SkinnedMesh(name, joints, mesh, influenceJoints, influenceWeights);
    }
}
