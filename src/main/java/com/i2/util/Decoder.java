/*
 * A stateless singleton reached through GetInstance(); decoding never throws.
 */
package com.i2.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reverses {@link Encoder}: Base64 to UTF-8 text. */
public final class Decoder {
    private static final Decoder INSTANCE = new Decoder();

    private Decoder() {
    }

    public static Decoder GetInstance() {
        return INSTANCE;
    }

    /** The decoded UTF-8 text; "" for null or text that is not Base64. */
    public String DecodeBASE64(String base64) {
        if (base64 == null) {
            return "";
        }
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped input still decodes. Bytes that are not valid UTF-8 become replacement
            // characters.
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed Base64, such as bad padding, gives "" rather than an exception.
            return "";
        }
    }
}
