package com.dorrenix.minifc.miniawt;

/**
 * Told of pad events: 1 is a press of the focused widget.
 */
public interface PadListener {
    /**
     * Only event 1 is sent, on a press of the enter button.
     */
    public void onPadEvent(int event);
}
