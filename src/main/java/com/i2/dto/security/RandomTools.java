/*
 * Hands out one shared SecureRandom, created when the class loads, so every caller, RSA key
 * generation included, draws from the same instance.
 */
package com.i2.dto.security;

import java.security.SecureRandom;

/**
 * The process-wide source of secure random numbers (non-blocking; SecureRandom is thread-safe).
 */
public final class RandomTools {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private RandomTools() {
    }

    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }
}
