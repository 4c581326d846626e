/*
 * Callback that takes a Boolean success result together with a message string.
 */
package com.draritia.pppbase;

public interface BooleanStringCallback {
    void onResult(Boolean success, String msg);
}
