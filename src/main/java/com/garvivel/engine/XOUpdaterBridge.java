/*
 * Adapts XolStorage to static native updater functions. openUpdater turns a native file handle
 * into an updater handle, which the other per-updater calls take: getRequestParameters,
 * writeChunk, applyUpdate, and finally release, which destroys it.
 */
package com.garvivel.engine;

import com.garvivel.xol.XolStorage;

import jni.com.xooloo.engine.XOUpdater;

/**
 * Maps the XolStorage calls onto native XOUpdater functions.
 */
public final class XOUpdaterBridge implements XolStorage {
    private XOFileBridge owner;

    XOUpdaterBridge(XOFileBridge owner) {
        this.owner = owner;
    }

    @Override
    public final long openUpdater(long file) {
        return XOUpdater.create(file);
    }

    @Override
    public final void release(long updater) {
        XOUpdater.destroy(updater);
    }

    @Override
    public final String getUrl() {
        // This takes no handle, so it returns the same default update URL whatever updater is in
        // use.
        return XOUpdater.getDefaultUpdateURL();
    }

    @Override
    public final byte[] getRequestParameters(long updater) {
        return XOUpdater.getRequestParameters(updater);
    }

    @Override
    public final boolean writeChunk(long updater, byte[] buffer, int size) {
        // The buffer and its size go to the native step function unchanged.
        return XOUpdater.step(updater, buffer, size);
    }

    @Override
    public final int applyUpdate(long updater) {
        return XOUpdater.apply(updater);
    }

}
