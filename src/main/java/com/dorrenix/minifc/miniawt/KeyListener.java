package com.dorrenix.minifc.miniawt;

/**
 * Told by the desktop after a key event.
 */
public interface KeyListener {
    /**
     * Called after every key press and release the scene gets.
     */
    public void requestRedraw();
}
