/*
 * Loads the native "jxol" library once, when the class is first initialized, and opens files as
 * XolFile objects that each get their own new native bridge.
 */
package com.garvivel.engine;

import com.garvivel.cache.NativeLibraries;
import com.garvivel.xol.XolFile;
import com.garvivel.xol.OpenMode;

import java.nio.file.Path;

public final class XOEngine {

    private static final boolean jxolEnabled;

    public static boolean isJxolEnabled() {
        return jxolEnabled;
    }

    static {
        // The result of the load attempt is kept for the life of the class and is exposed through
        // isJxolEnabled.
        jxolEnabled = NativeLibraries.loadLibrary("jxol", false);
    }

    public static XolFile openFile(Path path, OpenMode mode) {
        return new XolFile(path.toFile(), mode, new XOFileBridge());
    }

}
