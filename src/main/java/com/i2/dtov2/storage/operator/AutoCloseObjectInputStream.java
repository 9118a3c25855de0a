/*
 * Wraps a downloaded object's content stream so that one close call releases both the stream and
 * the Closeable that owns the connection.
 */
package com.i2.dtov2.storage.operator;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content stream of a downloaded object that also closes the SDK object (and so its HTTP
 * connection) when the stream is closed.
 */
public class AutoCloseObjectInputStream extends FilterInputStream {

    private final Closeable object;

    public AutoCloseObjectInputStream(Closeable object, InputStream in) {
        // An SDK may hand no content stream for an empty object: it reads as empty.
        super(in == null ? InputStream.nullInputStream() : in);
        this.object = object;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The finally block closes the owner even when closing the stream throws.
            object.close();
        }
    }
}
