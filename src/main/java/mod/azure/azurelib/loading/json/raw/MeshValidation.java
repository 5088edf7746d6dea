/*
 * Holds the shared size limits and the checking readers that mesh parsing goes through, so a count
 * is compared with its limit before an array of that size is created and each number is checked as
 * it is read. Each check fails with a JsonParseException whose message starts with a path such as
 * polys[2][1], which callers extend as they go deeper. The readers build on one another: finite
 * underlies finiteFloat and index, and vectors combines array, checkCount and finiteFloat.
 */
package mod.azure.azurelib.loading.json.raw;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

/**
 * Hard limits and checked readers for mesh data.
 *
 * <p>
 * Sizes, counts and indices are checked before anything is allocated.
 */
public final class MeshValidation {

    /** Limits on counts read from mesh data. */
    public static final int MAX_POSITIONS = 65536;
    public static final int MAX_ATTRIBUTES = 65536 * 4;
    public static final int MAX_POLYGONS = 65536 * 2;
    public static final int MAX_POLYGON_CORNERS = 64;
    public static final int MAX_JOINTS = 256;
    public static final int MAX_LISTED_INFLUENCES = 64;

    private MeshValidation() {
    }

    /**
     * Only builds the exception, so callers write throw error(...) and the compiler sees the
     * branch end.
     */
    static JsonParseException error(String where, String message) {
        return new JsonParseException(where + ": " + message);
    }

    static void checkCount(String where, int count, int max) {
        // A count equal to the limit passes, so 64 corners are allowed and 65 are not.
        if (count > max) {
            throw error(where, "has " + count + " entries, more than the limit of " + max);
        }
    }

    static JsonArray array(JsonElement element, String where) {
        // A null element covers a key missing from the object as well as one holding JSON null.
        if (element == null || !element.isJsonArray()) {
            throw error(where, "must be an array, got " + describe(element));
        }
        return element.getAsJsonArray();
    }

    static double finite(JsonElement element, String where) {
        // A quoted number such as "1" is a string primitive and is rejected here.
        if (!(element instanceof JsonPrimitive primitive && primitive.isNumber())) {
            throw error(where, "must be a number, got " + describe(element));
        }
        double value = primitive.getAsDouble();
        // A literal too large for a double, such as 1e400, reads as infinity and fails here.
        if (!Double.isFinite(value)) {
            throw error(where, "must be a finite number, got " + value);
        }
        return value;
    }

    static double finiteFloat(JsonElement element, String where) {
        double value = finite(element, where);
        // Keeps a later cast to float from overflowing: 1e39 passes finite but is rejected here.
        if (Math.abs(value) > Float.MAX_VALUE) {
            throw error(where, "is too large, got " + value + " (the limit is " + Float.MAX_VALUE + ")");
        }
        return value;
    }

    static int index(JsonElement element, String where) {
        double value = finite(element, where);
        // 2.0 gives 2, while 2.5, -1 and 3e9 are rejected; the upper bound makes the int cast
        // exact.
        if (value != Math.rint(value) || value < 0 || value > Integer.MAX_VALUE) {
            throw error(where, "must be a whole number of 0 or more, got " + element);
        }
        return (int) value;
    }

    /** A list of fixed-size number vectors, each component checked. */
    static double[][] vectors(JsonElement element, String where, int size, int max) {
        // A missing or null list reads as empty rather than failing.
        if (element == null || element.isJsonNull()) {
            return new double[0][];
        }
        JsonArray array = array(element, where);
        checkCount(where, array.size(), max);
        double[][] vectors = new double[array.size()][];
        for (int i = 0; i < vectors.length; i++) {
            String at = where + "[" + i + "]";
            JsonArray vector = array(array.get(i), at);
            // Short vectors are rejected, but components past size are ignored, so [1,2,3,4] with
            // size 3 keeps 1, 2 and 3.
            if (vector.size() < size) {
                throw error(at, "must have " + size + " numbers, got " + vector.size());
            }
            vectors[i] = new double[size];
            for (int component = 0; component < size; component++) {
                vectors[i][component] = finiteFloat(vector.get(component), at);
            }
        }
        return vectors;
    }

    /** An index must point at something that exists. */
    static void checkIndex(int value, int count, String where, String what) {
        // Only the upper bound is checked, because values reaching here come from index, which
        // already rejects negatives.
        if (value >= count) {
            throw error(where, what + " index " + value + " is out of range (the mesh has " + count + ")");
        }
    }

    private static String describe(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "nothing";
        }
        String text = element.toString();
        // Long values are cut to 40 characters so one bad element cannot swamp the error message.
        return text.length() > 40 ? text.substring(0, 40) + "..." : text;
    }
}
