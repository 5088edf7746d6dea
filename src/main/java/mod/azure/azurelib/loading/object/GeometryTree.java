package mod.azure.azurelib.loading.object;

import java.util.Map;

/**
 * A loaded geometry's bone tree, by the names of its top-level bones.
 */
public record GeometryTree(Map<String, BoneStructure> topLevelBones) {
}
