// Replacement for the maker's commons library (com.znisea.commons), written from its callers.
package com.znisea.commons.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-data POST of the params and the file (part "file"); returns the body.
 */
public class UrlConnectImp {
    private static final UrlConnectImp INSTANCE = new UrlConnectImp();

    public static UrlConnectImp getInstance() {
        return INSTANCE;
    }

    public String post(String url, Map<String, String> params, String filePath) throws IOException {
        String boundary = "----" + System.currentTimeMillis();
        File file = new File(filePath);
        InputStream in = new FileInputStream(file);
        StringBuilder head = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(param.getKey()).append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
            }
        }
        String name = file.getName();
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(name).append("\"\r\nContent-Type: ")
                .append(name.toLowerCase().matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream")
                .append("\r\n\r\n");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        out.write(head.toString().getBytes("UTF-8"));
        HttpClientImp.copy(in, out);
        in.close();
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return HttpClientImp.read(conn);
    }
}
