/*
 * Wraps Android's Base64 codec with the NO_WRAP flag and turns its IllegalArgumentException on bad
 * input into the checked Base64DecoderException.
 */
package renvaren.android.utils;

/** Standard Base64 without line breaks. */
public class Base64 {

    public static String encode(byte[] source) {
        if (source == null) {
            // A null array gives null rather than an exception.
            return null;
        }
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Only the message is carried over, not the cause.
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
