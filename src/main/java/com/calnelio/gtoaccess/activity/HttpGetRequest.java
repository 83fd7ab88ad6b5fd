package com.calnelio.gtoaccess.activity;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import client.HttpClient;

import common.HttpHeader;
import common.HttpFormField;

import core.HttpException;
import core.HttpExecutor;

import http.form.FormBody;

import request.HttpRequest;

/**
 * Runs one request off the UI thread, with params[0] as the URL. The result is the response's
 * toString(), or null on a malformed URL or any caught failure.
 */
public class HttpGetRequest extends AsyncTask<String, Void, String> {
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 15000;
    public static final String REQUEST_METHOD = "GET";

    @Override
    protected String doInBackground(String... params) {
        // At least one parameter is required, because an empty call fails here.
        String stringUrl = params[0];
        String result = null;

        try {
            // validates the URL format
            new URL(stringUrl);
            HttpExecutor client = new HttpClient();
            HttpRequest request = new HttpRequest(stringUrl);

            HttpHeader contentType = new HttpHeader("Content-Type", "application/json");
            request.addHeader(contentType);

            HttpHeader accept = new HttpHeader("Accept", "application/json");
            request.addHeader(accept);

            HttpHeader connection = new HttpHeader("Connection", "keep-alive");
            request.addHeader(connection);

            HttpHeader allAccept = new HttpHeader("Accept", "*/*");
            request.addHeader(allAccept);
            List<HttpFormField> formFields = new ArrayList<HttpFormField>(1);
            formFields.add(new HttpFormField("reqBodyData", "21-11-2023"));
            request.setBody(new FormBody(formFields));

            result = client.execute(request).toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null tells callers that the request did not complete. onPostExecute adds no handling of
        // its own.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
