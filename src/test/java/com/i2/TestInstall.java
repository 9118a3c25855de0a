/*
 * Prepares the install folder for tests: it takes the path from the i2dto.install system property
 * or the working directory, creates conf there, writes the path into Utils' private static
 * INSTALL_PATH by reflection, and writes es.conf once. Anything that reads Utils' install path
 * must run after init(), which returns the path it set.
 */
package com.i2;

import com.i2.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Points Utils' install path at the throw-away install folder that surefire runs the tests in, and gives it the
 * search stand-in's conf/es.conf, which the v1 service reads once, when it is loaded.
 */
public final class TestInstall {
    private TestInstall() {
    }

    public static String init() {
        // The default ends with a separator because callers append names such as conf/dtoreg.conf
        // straight onto the path.
        String path = System.getProperty("i2dto.install", new File("").getAbsolutePath() + File.separator);
        new File(path, "conf").mkdirs();
        try {
            Field field = Utils.class.getDeclaredField("INSTALL_PATH");
            field.setAccessible(true);
            // The target is null because the field is static.
            field.set(null, path);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Path es = Path.of(path, "conf", "es.conf");
        try {
            // An existing es.conf is kept as it is, so one adjusted by hand survives repeated
            // runs.
            if (!Files.exists(es)) {
                Files.writeString(es, "hosts=127.0.0.1:9200\nindex=v1rpc_bk\npath_index=v1rpc_path\n"
                        + "history.hosts=127.0.0.1:9200\nhistory.index=v1rpc_tp\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
