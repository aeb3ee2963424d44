/*
 * Turns a raw server reply into an android.os.Message that a handler can read.
 */
package com.xyz.assistant;

import android.os.Bundle;
import android.os.Message;

import com.xyz.app.constant.LesConst;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * 把服务端的 JSON 回复装入 Message：
 * {"status":1, ...} 为成功，其余为失败；每个顶层字段都以字符串放入 Bundle。
 */
public class MsgWrapper {

    public static void wrap(String response, Message msg) {
        Bundle data = new Bundle();
        // Starts as NO, so a null, empty or unparsable reply, or one whose status is not 1, leaves
        // the message marked as failed.
        msg.what = LesConst.NO;
        try {
            if (!Utils.isNullOrEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Nested objects and arrays are stored as their JSON text, and a JSON null
                    // becomes the string "null". Example: {"status":1,"rc":3} gives what=YES with
                    // data status="1", rc="3".
                    data.putString(key, obj.get(key).toString());
                }
                if (obj.optInt("status", LesConst.NO) == LesConst.YES) {
                    msg.what = LesConst.YES;
                }
            }
        } catch (Exception e) {
            // 无法解析的回复按失败处理
        }
        // Always attached, even on failure, so readers get an empty Bundle, or the keys copied
        // before an error, instead of null.
        msg.setData(data);
    }
}
