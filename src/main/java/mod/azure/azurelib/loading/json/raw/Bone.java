package mod.azure.azurelib.loading.json.raw;

import org.jetbrains.annotations.Nullable;

/**
 * A geometry bone: its pivot in pixels and its rotation in degrees, as the geometry file gives them.
 */
public record Bone(@Nullable String name, double @Nullable [] pivot, double @Nullable [] rotation) {
}
