/*
 * Runs one JSON HTTP GET or POST off the main thread and reports the outcome through a
 * StringIntStringCallback. A caller builds a GetRequestData or PostRequestData, whose constructor
 * resolves the URL, and passes it to the task. doInBackground picks GET or POST by the data's type
 * and hands off to performRequest. performRequest configures the connection, sends any body and
 * branches on the status code, retrying after five seconds on a 504 or an I/O failure while
 * attempts remain. The final outcome goes to the callback through ResponseNotifier, and only a 200
 * or 201 body becomes the task's result.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * The String result is the response body on 200 or 201 and null otherwise; no progress is ever
 * published.
 */
public class JsonRequestTask extends AsyncTask<JsonRequestTask.RequestData, Integer, String> {

    JsonRequestTask() {}

    /**
     * Adds nothing to RequestData; its type alone makes doInBackground send a GET.
     */
    static class GetRequestData extends RequestData {
        GetRequestData(String resourceRequest,
                       HashMap<String, String> headers,
                       StringIntStringCallback callback) throws MalformedURLException {
            super(resourceRequest, headers, callback);
        }
    }

    static class PostRequestData extends RequestData {
        /**
         * JSON sent as the POST body; when null, the POST goes out with no body and no fixed
         * length.
         */
        private final JsonObject body;

        PostRequestData(String resourceRequest,
                        HashMap<String, String> headers,
                        JsonObject body,
                        StringIntStringCallback callback) throws MalformedURLException {
            super(resourceRequest, headers, callback);
            this.body = body;
        }
    }

    private String postRequest(URL url, HashMap<String, String> headers, JsonObject body, StringIntStringCallback callback, int numRetries) {
        return performRequest(url, headers, body, callback, true, numRetries);
    }

    private String getRequest(URL url, HashMap<String, String> headers, StringIntStringCallback callback, int numRetries) {
        return performRequest(url, headers, null, callback, false, numRetries);
    }

    /**
     * Makes at most numRetries + 1 attempts. With the 1 passed from doInBackground, 1 becomes 2
     * and the first check leaves 1 before trying. An IOException then sleeps 5 s because 1 > 0,
     * and the second check leaves 0 and tries again. A second failure reports code 0 with the last
     * message and returns null.
     */
    private String performRequest(URL url, HashMap<String, String> headers, JsonObject body, StringIntStringCallback callback, boolean doPost, int numRetries) {
        // Message of the most recent exception, reported to the callback once attempts run out.
        String stringData = null;
        numRetries++; // The 1st one isn't a retry but the counter makes a lot more sense if we duplicate the 1st try to start with.
        while (numRetries-- > 0) {
            HttpURLConnection conn = null;
            try {
                String responseBody = null;
                Util.logDebug((doPost ? "POSTing " : "GETting JSON ") + url);
                conn = (url.getProtocol().equals("https")) ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
                // This is a static setting, so it turns off redirects for every HttpURLConnection
                // the process opens afterward; a 3xx answer then lands in the error branch below
                // instead of being followed.
                HttpURLConnection.setFollowRedirects(false);
                conn.setConnectTimeout(15000); // millis. (15 seconds for server to accept our connection, otherwise we'll DC)
                conn.setReadTimeout(60000); // millis. (60 seconds to send result, else we'll DC)
                conn.setRequestMethod(doPost ? "POST" : "GET");
                if (body != null) {
                    conn.setDoOutput(true);
                    String bodyString = body.toString();
                    byte[] bodyBytes = bodyString.getBytes();
                    int contentLength = bodyBytes.length;
                    // The length comes from the same toString().getBytes() encoding that is
                    // written after connect, so the fixed-length stream gets exactly that many
                    // bytes; it must be set before connect().
                    conn.setFixedLengthStreamingMode(contentLength);
                }
                conn.setUseCaches(false);
                // Set before the caller's headers, so a caller Content-Type replaces it.
                conn.setRequestProperty("Content-Type", "application/json");
                if (headers != null) {
                    for (String headerKey : headers.keySet()) {
                        conn.setRequestProperty(headerKey, headers.get(headerKey));
                    }
                }
                // Applied after the caller's headers, so it overrides any caller X-Auth-Token;
                // with no password, no token header is sent.
                String password = UserAccount.getPassword();
                if (password != null) {
                    String token = "Token " + password;
                    conn.setRequestProperty("X-Auth-Token", token);
                    Util.logDebug("Found token, setting in headers.");
                }
                conn.connect();
                if (body != null) {
                    // Writing must follow connect and the fixed length set above; close completes
                    // the fixed-length body before the status is read.
                    OutputStream output = conn.getOutputStream();
                    byte[] bytes = body.toString().getBytes();
                    output.write(bytes);
                    output.flush();
                    output.close();
                }
                // Blocks until the status line arrives, bounded by the 60 s read timeout.
                int responseCode = conn.getResponseCode();
                // A gateway timeout is retried without notifying while attempts remain; the
                // connection is dropped and nulled so the finally block skips it.
                if (responseCode == 504) {
                    if (numRetries > 0) {
                        SystemClock.sleep(5000);
                        conn.disconnect();
                        conn = null;
                        // The finally block still runs on continue, and does nothing because conn
                        // is already null.
                        continue;
                    } else {
                        ResponseNotifier.notifyEvent(callback, null, responseCode, Util.getFormattedString(R.string.gatewayTimeout));
                    }
                    return null;
                } else if (responseCode > 300) {
                    // Any status above 300 except 504, redirects included, is passed on with its
                    // error body and no message. Status 300 itself and 2xx codes other than 200
                    // and 201, such as 204, fall to the last branch.
                    ByteArrayOutputStream errorBytes = new ByteArrayOutputStream(512);
                    try {
                        // getErrorStream is null when the answer has no body; it then reads as empty.
                        InputStream errorStream = conn.getErrorStream();
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8));
                        String inputStr;
                        // readLine drops line breaks, so a multi-line error body is joined into
                        // one line; getBytes uses the platform default charset.
                        while ((inputStr = streamReader.readLine()) != null) {
                            errorBytes.write(inputStr.getBytes());
                        }
                        streamReader.close();
                        responseBody = errorBytes.toString();
                        Util.logDebug("Result JSON:\n" + responseBody);
                    } catch (IOException ignored) {
                    }
                    // If reading failed, responseBody is still null here, but the status code is
                    // reported anyway.
                    ResponseNotifier.notifyEvent(callback, responseBody, responseCode, null);
                    return null;
                } else if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    CharArrayWriter charArray = new CharArrayWriter(512);
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                    int count;
                    final int SIZE = 1024;
                    char[] buffer = new char[SIZE];
                    // Reads in 1024-char chunks until end of stream, keeping line breaks, unlike
                    // the error path.
                    while ((count = streamReader.read(buffer, 0, SIZE)) != -1) {
                        charArray.write(buffer, 0, count);
                    }

                    streamReader.close();
                    charArray.flush();
                    responseBody = charArray.toString();
                    Util.logDebug("Result JSON:\n" + responseBody);
                    // The callback runs on the AsyncTask worker thread, not the UI thread.
                    ResponseNotifier.notifyEvent(callback, responseBody, responseCode, null);
                    return responseBody;
                } else {
                    // Here responseMsg carries the formatted status code, and no body is passed.
                    ResponseNotifier.notifyEvent(callback, null, responseCode, Util.getFormattedString(R.string.unexpectedHttpStatusCode, responseCode));
                    return null;
                }
            } catch (UnknownHostException hostException) {
                // These three catches must precede IOException, which they extend; each leaves
                // numRetries unchanged so the loop can retry.
                stringData = Util.getFormattedString(R.string.connectionErrorUnableToResolveHostMessage);
            } catch (ConnectException connectException) {
                stringData = Util.getFormattedString(R.string.connectionErrorUnknownMessage, "Exception: " + connectException.getMessage());
            } catch (SocketTimeoutException timeoutException) {
                stringData = Util.getFormattedString(R.string.connectionErrorTimedOutMessage);
            } catch (IOException ioException) {
                stringData = Util.getFormattedString(R.string.connectionErrorUnknownMessage, "IOException: " + ioException.getMessage());
            } catch (Exception exception) {
                // Any other failure, such as a RuntimeException, is reported and ends the loop.
                Util.reportException(exception);
                stringData = exception.getLocalizedMessage();
                // Unexpected failures are not retried.
                numRetries = 0;
            } finally {
                // Runs on every exit, including the returns above, so each attempt releases its
                // connection.
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
            }
            // Code 0 marks a failure with no HTTP status; the message is the last exception's.
            if (numRetries <= 0) {
                Util.logDebug("Failed due to an exception: " + stringData + ". Out of retries.");
                ResponseNotifier.notifyEvent(callback, null, 0, stringData);
                return null;
            } else {
                Util.logDebug("Failed due to an exception: " + stringData + ". Will retry in 5 seconds...");
                SystemClock.sleep(5000);
            }
        }
        // Reached only when the loop never runs, that is when numRetries is below 0 on entry, and
        // then no callback fires.
        return null;
    }

    /**
     * Expects exactly one GetRequestData or PostRequestData; any other count returns null without
     * a callback. Passing 1 allows two attempts.
     */
    @Override
    protected String doInBackground(RequestData... data) {
        // perform the data retrieval here
        if (data.length != 1) {
            Util.logError("Invalid number of JSONData in JSONTask: " + data.length);
            return null;
        }
        if (data[0] instanceof PostRequestData) {
            PostRequestData postData = ((PostRequestData) data[0]);
            return postRequest(postData.url, postData.headers, postData.body, postData.callback, 1);
        } else {
            GetRequestData getData = ((GetRequestData) data[0]);
            return getRequest(getData.url, getData.headers, getData.callback, 1);
        }
    }

    /**
     * Holds the resolved URL, optional headers and an optional callback; headers and callback may
     * be null because performRequest and ResponseNotifier check them.
     */
    abstract static class RequestData {
        protected URL url;
        protected HashMap<String, String> headers;
        protected StringIntStringCallback callback;

        /**
         * A value starting with "http" is taken as a full URL; any other value is appended to the
         * server base from DataManager, so a path like "/items" becomes that base plus "/items". A
         * null resourceRequest throws here.
         */
        RequestData(String resourceRequest,
                    HashMap<String, String> headers,
                    StringIntStringCallback callback) throws MalformedURLException {
            // useServer is read when the request data is built, so a later change to it does not
            // affect this request.
            ProtocolStore dm = ProtocolStore.getInstance();
            if (resourceRequest.startsWith("http"))
                this.url = new URL(resourceRequest);
            else
                this.url = new URL(dm.useServer + resourceRequest);
            this.headers = headers;
            this.callback = callback;
        }
    }
}
