package mod.azure.azurelib.loading.object;

import java.util.Map;

import mod.azure.azurelib.loading.json.raw.Bone;

/**
 * A bone and the bones that hang off it, by name.
 */
public record BoneStructure(Bone self, Map<String, BoneStructure> children) {
}
