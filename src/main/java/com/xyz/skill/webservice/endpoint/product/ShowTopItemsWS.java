package com.xyz.skill.webservice.endpoint.product;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 产品--推荐产品（轮播）
 *
 *
 */
public class ShowTopItemsWS {

    public ShowTopItemsWS() {

    }

    /**
     * @param category 产品分类，为空时不传
     * @param keyword 关键字，为空时不传
     * @param limit 条数
     */
    public String request(Context context, String category, String keyword, int limit) {
        // Returns the doPost result, or null after any caught exception. The list is under "rl".
        String responseBody = null;
        try {

            // 参数定义
            List nameValuePairs = new ArrayList();

            if (!Utils.isNullOrEmpty(category))
                nameValuePairs.add(new BasicNameValuePair("category", category));
            if (!Utils.isNullOrEmpty(keyword))
                nameValuePairs.add(new BasicNameValuePair("keyword", keyword));

            nameValuePairs.add(new BasicNameValuePair("l", "" + limit));// limit
            nameValuePairs.add(new BasicNameValuePair("log_ui", ""
                    + AppConst.userState.getUserId()));

            // 连接URL
            String url = LesConst.WEB_SERVICE_ROOT + "/app/topitems";
            responseBody = UrlLinker.doPost(context, url, nameValuePairs,
                    LesConst.UTF_8);

        } catch (IOException io) {
            io.printStackTrace();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return responseBody;

    }
}
