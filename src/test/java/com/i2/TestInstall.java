package com.i2;

import com.i2.util.Utils;

import java.io.File;
import java.lang.reflect.Field;

/** Points Utils' install path at the throw-away install folder that surefire runs the tests in. */
public final class TestInstall {
    private TestInstall() {
    }

    public static String init() {
        String path = System.getProperty("i2dto.install", new File("").getAbsolutePath() + File.separator);
        new File(path).mkdirs();
        try {
            Field field = Utils.class.getDeclaredField("INSTALL_PATH");
            field.setAccessible(true);
            field.set(null, path);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return path;
    }
}
