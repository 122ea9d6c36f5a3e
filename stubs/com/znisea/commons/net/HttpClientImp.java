// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.net;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

/**
 * Form-encoded UTF-8 POSTs through HttpURLConnection; the header pair goes as an HTTP header.
 * Returns the body, throws IOException when the request fails.
 */
public class HttpClientImp {
    private static final HttpClientImp INSTANCE = new HttpClientImp();

    public static HttpClientImp getInstance() {
        return INSTANCE;
    }

    public String postForString(String url, List<NameValuePair> params) throws IOException {
        return postForString(url, null, params);
    }

    public String postForString(String url, NameValuePair param) throws IOException {
        return postForString(url, null, Collections.singletonList(param));
    }

    public String postForString(String url, NameValuePair header, NameValuePair param) throws IOException {
        return postForString(url, header, Collections.singletonList(param));
    }

    public String postForString(String url, NameValuePair header, List<NameValuePair> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : params) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"));
            // a null value is sent as the bare name
            if (pair.getValue() != null) {
                body.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (header != null) {
            conn.setRequestProperty(header.getName(), header.getValue());
        }
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return read(conn);
    }

    // The response body as UTF-8; getInputStream throws for an error status.
    static String read(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = conn.getInputStream();
        copy(in, out);
        in.close();
        return out.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
