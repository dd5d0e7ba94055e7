/*
 * Implements XolBridge by passing each call straight to a static native XOFile function. The long
 * returned by openFile is the handle that load, isValid, lookupUrlFlags and closeFile take.
 * closeFile destroys the native object behind that handle.
 */
package com.garvivel.engine;

import com.garvivel.xol.XolBridge;
import com.garvivel.xol.XolFile;
import com.garvivel.xol.XolUpdater;

import jni.com.xooloo.engine.XOFile;

public final class XOFileBridge implements XolBridge {

    /**
     * The constructor is package-private, so only code in this package, such as XOEngine.openFile,
     * creates bridges.
     */
    XOFileBridge() {
    }

    @Override
    public final long openFile(String path, int mode) {
        return XOFile.create(path, mode);
    }

    @Override
    public final void closeFile(long file) {
        XOFile.destroy(file);
    }

    @Override
    public final boolean load(long file) {
        return XOFile.load(file);
    }

    @Override
    public final boolean isValid(long file) {
        return XOFile.isValid(file);
    }

    @Override
    public final int lookupUrlFlags(long file, String url) {
        return XOFile.checkURL(file, url);
    }
    
    @Override
    public final XolUpdater createUpdater(XolFile file) {
        return new XolUpdater(file, new XOUpdaterBridge(this));
    }
}
