/*
 * Static steps for building data-class hash codes and toString text; each hash step adds a value
 * to the running total, then multiplies by the factor.
 */
package util;

/**
 * Shared pieces of the data classes' hashCode and toString.
 */
public final class DataClassOutlines {
    private DataClassOutlines() {
    }

    /**
     * Example: acc 0, "ab" (hash 3105) and factor 31 give 96255; int overflow wraps.
     */
    public static int addStringHash(String value, int acc, int factor) {
        return (acc + value.hashCode()) * factor;
    }

    public static int addIntHash(int value, int acc, int factor) {
        return (acc + value) * factor;
    }

    public static int addLongHash(long value, int acc, int factor) {
        return (acc + Long.hashCode(value)) * factor;
    }

    public static String finishToString(StringBuilder sb, int value, char end) {
        sb.append(value);
        sb.append(end);
        return sb.toString();
    }
}
