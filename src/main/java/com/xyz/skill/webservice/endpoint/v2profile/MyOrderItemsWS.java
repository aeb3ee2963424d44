/*
 * Requests one page of the items in a single order from the morderitems endpoint and returns the
 * response text. request posts order_id, the page window s and l, and log_ui as UTF-8 form data
 * through UrlLinker.doPost.
 */
package com.xyz.skill.webservice.endpoint.v2profile;

import android.content.Context;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.utils.UrlLinker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 订单--订单项列表
 *
 *
 */
public class MyOrderItemsWS {

	public MyOrderItemsWS() {

	}

	public String request(Context context, String orderId, int start,
			int limit) {
		String responseBody = null;
		try {

			// 参数定义
			List nameValuePairs = new ArrayList();

			// Because of the string concatenation, a null orderId is sent as the text "null".
			nameValuePairs.add(new BasicNameValuePair("order_id", "" + orderId));
			nameValuePairs.add(new BasicNameValuePair("s", "" + start));// start
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));// limit
			nameValuePairs.add(new BasicNameValuePair("log_ui", ""
					+ AppConst.userState.getUserId()));

			// 连接URL
			String url = LesConst.WEB_SERVICE_ROOT + "/sh/v2profile/morderitems";
			responseBody = UrlLinker.doPost(context, url, nameValuePairs,
					LesConst.UTF_8);

		} catch (IOException io) {
			io.printStackTrace();
		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Null whenever a caught exception cut the call short.
		return responseBody;

	}
}
