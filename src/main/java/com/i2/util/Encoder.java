package com.i2.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 of UTF-8 text (used for user metadata and file paths on the wire). */
public final class Encoder {
    private static final Encoder INSTANCE = new Encoder();

    private Encoder() {
    }

    public static Encoder GetInstance() {
        return INSTANCE;
    }

    /** Base64 of the UTF-8 bytes; "" for null. */
    public String EncodeBASE64(String text) {
        if (text == null) {
            return "";
        }
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
