package com.xyz.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 网络连接--以表单方式 POST 参数，返回服务端回复的正文
 *
 *
 */
public class UrlLinker {

    /**
     * POSTs the pairs as an application/x-www-form-urlencoded body encoded in charset, and
     * returns the reply body decoded in the same charset. A null value is sent as an empty
     * value ("key="). A non-2xx reply throws IOException (from getInputStream).
     */
    public static String doPost(Context context, String url, List params, String charset)
            throws IOException, XmlPullParserException {
        // 拼接表单参数
        StringBuilder body = new StringBuilder();
        for (Object item : params) {
            NameValuePair pair = (NameValuePair) item;
            if (body.length() > 0) {
                body.append('&');
            }
            String value = pair.getValue();
            body.append(URLEncoder.encode(pair.getName(), charset));
            body.append('=');
            body.append(URLEncoder.encode(value == null ? "" : value, charset));
        }
        byte[] data = body.toString().getBytes(charset);
        return new String(post(url, "application/x-www-form-urlencoded; charset=" + charset, data, 30000), charset);
    }

    // 以固定长度 POST 整个请求体，返回回复正文的字节（MessageHelper 也用）；非 2xx 时 getInputStream 抛出异常
    static byte[] post(String url, String contentType, byte[] data, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 连接与读取超时（毫秒）
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(data.length);

            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                copy(in, buf);
                return buf.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    // 把 in 读完，写入 out（MessageHelper 也用）
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
    }
}
