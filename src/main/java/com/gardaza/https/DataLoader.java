/*
 * Sends one form-encoded POST per call through a new client and returns the raw response; checking
 * the status and reading the body are left to the caller. The call blocks until the server
 * replies, so callers run it off the main thread, as ResetPasswordActivity does in an AsyncTask.
 */
package com.gardaza.https;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.util.List;

public class DataLoader {

    /**
     * Posts the pairs form-encoded in UTF-8 to the url and gives back the server's response.
     */
    public HttpResponse secureLoadData(String url, List<NameValuePair> pairs) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
        // The content type is set explicitly so the header states the UTF-8 charset.
        entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
        httpPost.setHeader("Accept", "application/json");
        httpPost.setEntity(entity);
        // Throws IOException when the network fails; a reply with an HTTP error status is still
        // returned normally.
        return httpClient.execute(httpPost);
    }
}
