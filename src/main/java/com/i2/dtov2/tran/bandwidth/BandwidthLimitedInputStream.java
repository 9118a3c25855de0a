/*
 * Wraps the source stream of a transfer so that every byte read is charged to BandwidthLimiter
 * under the rule id. When computeMd5 is set, every byte also passes through an MD5 digest, which
 * getMd5() reads once the transfer has consumed the stream. Reads at end of stream cost nothing.
 */
package com.i2.dtov2.tran.bandwidth;

import com.i2.dtov2.mode.RuleStatus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Source stream of one transfer: every read waits for the rule's bandwidth limiter and, when asked
 * for, feeds an MD5 of the bytes read. The rule status is taken for the callers' convenience;
 * stopping is checked by the writers.
 */
public class BandwidthLimitedInputStream extends FilterInputStream {
    private final String ruleId;
    /**
     * Null when no MD5 was asked for; every update checks for that first.
     */
    private final MessageDigest digest;
    private String md5;

    public BandwidthLimitedInputStream(InputStream in, String ruleId, boolean computeMd5, RuleStatus ruleStatus) {
        super(in);
        this.ruleId = ruleId;
        MessageDigest md = null;
        if (computeMd5) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        this.digest = md;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            if (digest != null) {
                digest.update((byte) b);
            }
            // The wait comes after the byte has been read, so the limit delays the caller's next
            // read rather than this one.
            BandwidthLimiter.acquire(ruleId, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            if (digest != null) {
                digest.update(b, off, n);
            }
            // A block of n bytes costs n permits, so large buffers make fewer but longer waits.
            BandwidthLimiter.acquire(ruleId, n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes would be missing from the digest, so they are read instead.
        byte[] buf = new byte[8192];
        long left = n;
        while (left > 0) {
            // Skipping goes through read(), so skipped bytes are also rate-limited; a short count
            // is returned when the stream ends first.
            int r = read(buf, 0, (int) Math.min(buf.length, left));
            if (r < 0) {
                break;
            }
            left -= r;
        }
        return n - left;
    }

    @Override
    public boolean markSupported() {
        // No mark/reset, because replayed bytes would be digested and charged twice.
        return false;
    }

    /**
     * Lower-case hex MD5 of the bytes read so far; "" when no MD5 was asked for. After the first
     * call the value is fixed.
     */
    public synchronized String getMd5() {
        if (digest == null) {
            return "";
        }
        if (md5 == null) {
            // digest() resets the MessageDigest, so the first result is kept; bytes read after
            // that call do not change it.
            md5 = Hex.encodeHexString(digest.digest());
        }
        return md5;
    }
}
