/*
 * Wraps java.util.Base64's basic encoder and decoder in static methods that take and return byte
 * arrays or a String.
 */
package telecom.mdesk.net;

import java.util.Base64;

/**
 * Base64 for the SDK's request headers: standard alphabet, padded, no line breaks.
 */
public class Base64Coder {
    public static byte[] decode(byte[] in) {
        // The basic decoder throws IllegalArgumentException on any character outside the alphabet,
        // line breaks included.
        return Base64.getDecoder().decode(in);
    }

    /** The flags are accepted for the callers' form; the output never has line breaks. */
    public static byte[] encode(byte[] in, int flags) {
        return Base64.getEncoder().encode(in);
    }

    public static String encodeToString(byte[] in) {
        return Base64.getEncoder().encodeToString(in);
    }
}
