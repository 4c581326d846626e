/*
 * Callback that takes a single Boolean result named success.
 */
package com.draritia.pppbase;

public interface BooleanCallback {
    void onResult(Boolean success);
}
