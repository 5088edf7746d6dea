package mod.azure.azurelib.model;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;

import mod.azure.azurelib.loading.json.raw.Bone;
import mod.azure.azurelib.loading.object.BoneStructure;
import mod.azure.azurelib.loading.object.GeometryTree;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/**
 * Bedrock rest pose for a loaded geometry tree.
 *
 * The model matrix of a bone is the chain of its parents' REST transforms, this
 * bone's own rest pivot/rotation on top, and nothing else.
 */
public final class AzRestPose {
	/**
	 * Has no bones, so every lookup returns null and contains is false.
	 */
	public static final AzRestPose EMPTY = new AzRestPose(Map.of());

	private final Map<String, Matrix4fc> modelMatrices;

	private AzRestPose(Map<String, Matrix4fc> modelMatrices) {
		this.modelMatrices = modelMatrices;
	}

	public static AzRestPose of(GeometryTree geometryTree) {
		final var matrices = new Object2ObjectOpenHashMap<String, Matrix4fc>();
		for (BoneStructure bone : geometryTree.topLevelBones().values())
			collect(bone, new Matrix4f(), matrices);
		// Names are the keys; if two bones share a name, the one visited last replaces the earlier
		// matrix.
		return new AzRestPose(Collections.unmodifiableMap(matrices));
	}

	/**
	 * @param parentModelMatrix the model matrix of the parent, or identity for roots
	 */
	private static void collect(BoneStructure node, Matrix4fc parentModelMatrix, Map<String, Matrix4fc> modelMatrices) {
		final Bone bone = node.self();
		// Each bone works on its own copy, so every child of the same parent starts from the same
		// parent matrix.
		final Matrix4f modelMatrix = mulRestLocal(new Matrix4f(parentModelMatrix), bone);
		// An unnamed bone is left out of the map, yet its transform still reaches its children.
		if (bone.name() != null)
			modelMatrices.put(bone.name(), modelMatrix);
		for (BoneStructure child : node.children().values())
			collect(child, modelMatrix, modelMatrices);
	}

	/**
	 * Multiplies a bone's REST pivot + rotation onto a matrix, exactly as the model
	 * chain does: the pivot is where the bone sits, the rotation turns everything
	 * hanging off it. No translation, only pivot and rotation; X and the pitch/yaw
	 * angles are mirrored, and degrees are converted to radians.
	 */
	public static Matrix4f mulRestLocal(Matrix4f matrix, Bone bone) {
		final double[] pivot = bone.pivot();
		final double[] rotation = bone.rotation();
		return AzSkinning.mulLocal(matrix,
				0F, 0F, 0F,
				(float) -component(pivot, 0), (float) component(pivot, 1), (float) component(pivot, 2),
				(float) Math.toRadians(-component(rotation, 0)),
				(float) Math.toRadians(-component(rotation, 1)),
				(float) Math.toRadians(component(rotation, 2)),
				1F, 1F, 1F);
	}

	private static double component(double @Nullable [] vector, int index) {
		// A missing or short array counts as zero, e.g. a bone with no rotation gets none.
		return vector == null || vector.length <= index ? 0 : vector[index];
	}

	/** The bone's rest model matrix, or null if no bone has that name. */
	@Nullable
	public Matrix4fc modelMatrix(String boneName) {
		return this.modelMatrices.get(boneName);
	}

	public boolean contains(String boneName) {
		return this.modelMatrices.containsKey(boneName);
	}
}
