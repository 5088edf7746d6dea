package mod.azure.azurelib.model;

import org.joml.Matrix4f;

public final class AzSkinning {
	private AzSkinning() {
	}

	/**
	 * Multiplies a bone transform onto a matrix, as the model chain does: translation,
	 * then the rotation (Z, Y, X) and scale about the pivot. Translation and pivot are in
	 * pixels (1/16 of a block), angles in radians; nothing is mirrored here.
	 */
	public static Matrix4f mulLocal(Matrix4f matrix, float tx, float ty, float tz, float px, float py, float pz,
			float rx, float ry, float rz, float sx, float sy, float sz) {
		// Applied to a point, this scales first, then rotates about X, Y and Z, all about the
		// pivot. A 16 px pivot is 1 block.
		return matrix.translate(tx / 16F, ty / 16F, tz / 16F)
				.translate(px / 16F, py / 16F, pz / 16F)
				.rotateZ(rz)
				.rotateY(ry)
				.rotateX(rx)
				.scale(sx, sy, sz)
				.translate(-px / 16F, -py / 16F, -pz / 16F);
	}
}
