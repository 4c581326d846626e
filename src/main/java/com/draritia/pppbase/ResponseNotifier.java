/*
 * Forwards results to optional callbacks and skips the call when the callback is null, so callers
 * can pass null to ignore results.
 */
package com.draritia.pppbase;

public final class ResponseNotifier {
    /**
     * Values pass through unchanged; JsonRequestTask uses code 0 for failures without an HTTP
     * status.
     */
    public static void notifyEvent(StringIntStringCallback callback, String responseBody, int responseCode, String responseMsg) {
        if (callback != null) {
            callback.onEvent(responseBody, responseCode, responseMsg);
        }
    }

    public static void notifyBoolean(BooleanCallback callback, Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }

    public static void notifyBooleanString(BooleanStringCallback callback, Boolean success, String msg) {
        if (callback != null) {
            callback.onResult(success, msg);
        }
    }
}
