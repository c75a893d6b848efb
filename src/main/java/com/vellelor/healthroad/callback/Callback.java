package com.vellelor.healthroad.callback;

/**
 * Single completion hook with no arguments; implementers learn only that work finished.
 */
public interface Callback {
    void onDone();
}
