/*
 * Callback that takes a response body, its numeric response code and its response message.
 */
package com.draritia.pppbase;

public interface StringIntStringCallback {
    void onEvent(String responseBody, int responseCode, String responseMsg);
}
