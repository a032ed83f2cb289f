package jade.hosted;

public final class UnsignedRadixParser {
    /**
     * Parses s between start and end. A leading '+' is allowed, while '-' and an empty range
     * throw.
     */
    public static long parseUnsigned(CharSequence s, int start, int end, int radix) {
        int len = end - start;
        if (len == 0) {
            throw new NumberFormatException("empty string");
        }
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new NumberFormatException("illegal radix: " + radix);
        }

        long longRadix = radix;
        // For radix 16 this is 0x0FFFFFFFFFFFFFFF with remainder 15, so all 16-digit hex values
        // fit.
        long maxUnsignedValue = Long.divideUnsigned(-1L, longRadix);
        if (s.charAt(start) == '+' && len > 1) {
            start++;
        }
        long value = 0;
        for (; start < end; start++) {
            int digit = Character.digit(s.charAt(start), radix);
            if (digit == -1) {
                throw new NumberFormatException(s.toString());
            }
            // a negative value already exceeds any unsigned limit the signed comparison could catch
            if (value < 0 || value > maxUnsignedValue || (value == maxUnsignedValue && digit > Long.remainderUnsigned(-1L, longRadix))) {
                throw new NumberFormatException("Too large for unsigned long: " + s.toString());
            }
            value = value * longRadix + digit;
        }
        return value;
    }
}
