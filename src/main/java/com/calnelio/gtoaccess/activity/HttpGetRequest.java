/*
 * Background task that connects to the URL passed as its first argument, sends a small form body
 * with JSON headers, and returns the status line. doInBackground runs off the UI thread and
 * returns a string such as "200 OK", built from the response code and message, or null when any
 * IOException occurs, a malformed URL included. onPostExecute adds nothing to the base class, so
 * the result reaches only code that waits on the task or overrides it.
 */
package com.calnelio.gtoaccess.activity;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import http.form.FormBody;

public class HttpGetRequest extends AsyncTask<String, Void, String> {
    /**
     * Both limits are in milliseconds: 15 seconds each.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 15000;
    public static final String REQUEST_METHOD = "GET";

    @Override
    protected String doInBackground(String... params) {
        // At least one argument is required; calling with none throws
        // ArrayIndexOutOfBoundsException here, and that exception is not caught.
        String stringUrl = params[0];
        String result = null;

        HttpURLConnection request = null;
        try {
            // validates the URL format
            request = (HttpURLConnection) new URL(stringUrl).openConnection();
            request.setRequestMethod(REQUEST_METHOD);
            request.setReadTimeout(READ_TIMEOUT);
            request.setConnectTimeout(CONNECTION_TIMEOUT);

            request.addRequestProperty("Content-Type", "application/json");
            request.addRequestProperty("Accept", "application/json");
            request.addRequestProperty("Connection", "keep-alive");
            // addRequestProperty appends rather than replaces, so both Accept values are sent.
            request.addRequestProperty("Accept", "*/*");
            // A single form field is encoded by FormBody and written as the request body.
            List<Map.Entry<String, String>> formFields = new ArrayList<Map.Entry<String, String>>(1);
            formFields.add(new AbstractMap.SimpleEntry<String, String>("reqBodyData", "21-11-2023"));
            request.setDoOutput(true);
            OutputStream out = request.getOutputStream();
            try {
                out.write(new FormBody(formFields).getContent().getBytes());
            } finally {
                // The output stream is closed even if the write fails, before the response is
                // read.
                out.close();
            }

            // Reading the response code sends the request and waits for the reply, bounded by the
            // timeouts set above.
            result = request.getResponseCode() + " " + request.getResponseMessage();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (request != null) {
                // Disconnect runs on every path once a connection object exists.
                request.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
