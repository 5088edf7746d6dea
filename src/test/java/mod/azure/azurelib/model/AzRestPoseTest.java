/*
 * Checks rest-pose model matrices built from a bone tree by mapping sample points through them.
 * Pivots are in pixels and rotations in degrees, children carry their parent's transform, and
 * unknown bones give null.
 */
package mod.azure.azurelib.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import mod.azure.azurelib.loading.json.raw.Bone;
import mod.azure.azurelib.loading.object.BoneStructure;
import mod.azure.azurelib.loading.object.GeometryTree;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class AzRestPoseTest {
	static BoneStructure bone(String name, double[] pivot, double[] rotation, BoneStructure... children) {
		Map<String, BoneStructure> byName = new HashMap<>();
		// Children are keyed by name, and String.valueOf turns a null name into the key "null".
		for (BoneStructure child : children)
			byName.put(String.valueOf(child.self().name()), child);
		return new BoneStructure(new Bone(name, pivot, rotation), byName);
	}

	static void assertMaps(AzRestPose pose, String bone, Vector3f from, Vector3f to) {
		assertTrue(pose.modelMatrix(bone).transformPosition(from).equals(to, 1e-5F), bone + " gave " + from);
	}

	@Test
	void restPoseOfBoneTree() {
		AzRestPose pose = AzRestPose.of(new GeometryTree(Map.of(
				"arm", bone("arm", new double[]{0, 16, 0}, new double[]{0, 0, 90},
						bone("hand", new double[]{0, 16, 0}, null)),
				"turned", bone("turned", null, new double[]{90, 90, 0}),
				"plain", bone("plain", new double[]{4, 2, 1}, null),
				"side", bone("side", new double[]{16, 0, 0}, new double[]{0, 0, 90}),
				"unnamed", bone(null, null, null, bone("kept", null, null)))));

		assertTrue(pose.modelMatrix("plain").equals(new Matrix4f(), 1e-6F));
		// Pivot (0, 16, 0) is one block up. (1, 1, 0) lies at (1, 0, 0) from the pivot, turns 90°
		// about Z to (0, 1, 0), and lands at (0, 2, 0).
		assertMaps(pose, "arm", new Vector3f(1, 1, 0), new Vector3f(0, 2, 0));
		// hand has no rotation of its own, so it maps the same way as its parent.
		assertMaps(pose, "hand", new Vector3f(1, 1, 0), new Vector3f(0, 2, 0));
		assertMaps(pose, "turned", new Vector3f(0, 1, 0), new Vector3f(1, 0, 0));
		// This matches a pivot mirrored on X: (-1, 1, 0) minus (-1, 0, 0) is (0, 1, 0), which
		// turns to (-1, 0, 0), and adding the pivot gives (-2, 0, 0).
		assertMaps(pose, "side", new Vector3f(-1, 1, 0), new Vector3f(-2, 0, 0));
		// A bone under an unnamed parent is still indexed.
		assertTrue(pose.contains("kept"));
		assertNull(pose.modelMatrix("ghost"));
		assertFalse(pose.contains("ghost"));
	}
}
