package jade.hosted;

public final class UnsignedHexFieldParser {
    /**
     * Same as UnsignedHexStringParser: whole string, radix as given, empty throws.
     */
    public static long parseUnsigned(String value, int radix) {
        return UnsignedRadixParser.parseUnsigned(value, 0, value.length(), radix);
    }
}
