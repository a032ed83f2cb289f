package jade.hosted;

public final class UnsignedHexStringParser {
    /**
     * Delegates the whole string; an empty value throws NumberFormatException.
     */
    public static long parseUnsigned(String value, int radix) {
        return UnsignedRadixParser.parseUnsigned(value, 0, value.length(), radix);
    }
}
