/*
 * Callback interface for long-running work, which receives a title, message lines, progress
 * counts, state changes, result data, codes, completion and exceptions.
 */
package com.draritia.pppbase;

import java.io.ByteArrayOutputStream;

public interface ProgressCallback {
    void onException(Exception e);

    void onTitle(String message);

    void onMessage(String line);

    void onComplete();
    void onProgress(int current, int total, boolean isIndeterminate, boolean isCancellable);

    void onData(ByteArrayOutputStream data);

    void onStateChanged(int headerMessage, String detailedStatus, boolean endState, boolean isError);
    void onValues(Integer... items);

    void onCode(int code);
}
