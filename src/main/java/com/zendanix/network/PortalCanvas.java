package com.zendanix.network;

import com.jme3.system.lwjgl.LwjglCanvas;

import java.util.concurrent.locks.LockSupport;

/**
 * Canvas context that sleeps briefly while it is not visible instead of
 * spinning at full speed.
 */
final class PortalCanvas extends LwjglCanvas {
    @Override
    public boolean checkVisibilityState() {
        boolean visible = super.checkVisibilityState();
        if (!visible) {
            // While hidden, sleeps about 33 ms per check, roughly one 30 fps frame.
            LockSupport.parkNanos(33_000_000L);
        }
        return visible;
    }
}
