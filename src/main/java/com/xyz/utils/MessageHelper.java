/*
 * Sends photos and form fields in one multipart/form-data POST and reads the JSON reply.
 * sendParamsPosts writes the text parts, the file parts and the closing boundary into an in-memory
 * buffer. It then posts the bytes through UrlLinker.post with a 60-second read timeout. Success is
 * reported as the string "0", with photo_ids added to the caller's list; everything else gives
 * "1".
 */
package com.xyz.utils;

import android.content.Context;

import com.xyz.app.constant.LesConst;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 文件上传--以 multipart/form-data 方式提交照片和表单参数
 *
 *
 */
public class MessageHelper {

    public MessageHelper(Context context) {

    }

    /**
     * Uploads the params (one text part each) and the files (each as a part named "file") to
     * url. When the reply is {"status":1, "photo_ids":"..."} the photo_ids text is added to
     * resultSet and "0" is returned; any other reply or any error returns "1".
     */
    public String sendParamsPosts(String url, List<File> files, Map<String, String> params,
                                  List<String> resultSet) {
        // Clock-based separator, e.g. "----SkillBoundary123"; the same string goes into the
        // Content-Type header so the server can split the parts.
        String boundary = "----SkillBoundary" + System.currentTimeMillis();
        String lineEnd = "\r\n";
        try {
            // 先在内存中拼好整个请求体，按固定长度发送
            ByteArrayOutputStream body = new ByteArrayOutputStream();

            // 文本参数
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Each text part is a boundary line, its name header, a text/plain header, a blank
                // line, then the value; a null value is written as the text "null".
                body.write(("--" + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\""
                        + lineEnd
                        + "Content-Type: text/plain; charset=" + LesConst.UTF_8 + lineEnd
                        + lineEnd + param.getValue() + lineEnd).getBytes(LesConst.UTF_8));
            }

            // 照片文件，字段名都是 file
            for (File file : files) {
                // Guessed from the file extension, e.g. "a.jpg" gives image/jpeg; an unknown
                // extension falls back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null) {
                    type = "application/octet-stream";
                }
                body.write(("--" + boundary + lineEnd
                        + "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"" + lineEnd
                        + "Content-Type: " + type + lineEnd
                        + lineEnd).getBytes(LesConst.UTF_8));
                // The whole file is read into the buffer, so memory use grows with total file
                // size. The stream is closed even when the copy throws, and that exception then
                // leads to "1".
                FileInputStream fin = new FileInputStream(file);
                try {
                    UrlLinker.copy(fin, body);
                } finally {
                    fin.close();
                }
                // The CRLF ends the file bytes before the next boundary line.
                body.write(lineEnd.getBytes(LesConst.UTF_8));
            }
            // The final boundary ends with "--", which marks the end of the body.
            body.write(("--" + boundary + "--" + lineEnd).getBytes(LesConst.UTF_8));
            // 非 2xx 时抛出异常，按失败处理
            byte[] reply = UrlLinker.post(url, "multipart/form-data; boundary=" + boundary, body.toByteArray(), 60000);

            // 成功：{"status":1,"photo_ids":"3,4"}
            JSONObject obj = new JSONObject(new String(reply, LesConst.UTF_8));
            // A missing status counts as LesConst.NO, so the call fails.
            if (obj.optInt("status", LesConst.NO) == LesConst.YES) {
                // getString throws when photo_ids is absent; the catch then returns "1" and
                // nothing is added to resultSet.
                String photoIds = obj.getString("photo_ids");
                resultSet.add(photoIds);
                return "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached both when the reply status is not YES and after any caught exception.
        return "1";
    }
}
