/*
 * Fetches one page from the myv3worksheetlist endpoint and returns the raw response text. request
 * adds item_type and item_subtype only when they are given, then the page start and limit and the
 * user id. These are posted as UTF-8 form data through UrlLinker.doPost; no session id is sent.
 */
package com.xyz.skill.webservice.endpoint.v3profile;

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
 * 
 * 
 *  新版工单列表
 *
 */
public class MyWorkSheetsWS {

	public MyWorkSheetsWS() {

	}

	/**
	 * @param itemType 工单类型，为空时不传
	 * @param itemSubtype 工单子类型，为空时不传
	 */
	public String request(Context context,String itemType,String itemSubtype, long start,
			int limit) {
		String responseBody = null;
		try {

			// 参数定义
			List nameValuePairs = new ArrayList();


			// The two checks are independent, so a subtype can be sent without a type. Each
			// brace-less if guards only its own add.
			if (!Utils.isNullOrEmpty(itemType))
				nameValuePairs.add(new BasicNameValuePair("item_type", itemType));
			if (!Utils.isNullOrEmpty(itemSubtype))
				nameValuePairs.add(new BasicNameValuePair("item_subtype", itemSubtype));

			nameValuePairs.add(new BasicNameValuePair("s", "" + start));// start
			nameValuePairs.add(new BasicNameValuePair("l", "" + limit));// limit
			nameValuePairs.add(new BasicNameValuePair("log_ui", ""
					+ AppConst.userState.getUserId()));

			// 连接URL
			String url = LesConst.WEB_SERVICE_ROOT + "/sh/myv3worksheetlist";
			responseBody = UrlLinker.doPost(context, url, nameValuePairs,
					LesConst.UTF_8);

		} catch (IOException io) {
			io.printStackTrace();
		} catch (XmlPullParserException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Null if any exception was caught.
		return responseBody;

	}
}
