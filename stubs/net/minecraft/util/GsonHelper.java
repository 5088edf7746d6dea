// Stand-in for Minecraft's GsonHelper (the host, not rebuilt here): only the member this library calls.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    /** The string member {@code memberName} of {@code json}, or {@code fallback} when it has none. */
    public static String m_13851_(JsonObject json, String memberName, String fallback) {
        if (!json.has(memberName)) {
            return fallback;
        }
        JsonElement element = json.get(memberName);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new JsonSyntaxException("Expected " + memberName + " to be a string, was " + element);
        }
        return element.getAsString();
    }
}
