/*
 * ActivityBase subclass holding pending photos and returned photo ids in static fields shared
 * across the whole process.
 */
package com.xyz.skill.profile;

import com.xyz.skill.base.ActivityBase;

import java.util.LinkedHashMap;
import java.util.Map;

public class AddUserPhotoActivity extends ActivityBase {
	// 待上传的头像照片：键为本地文件路径
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
	// 上传后服务器返回的照片id，以逗号分隔
	public static String userPhotoIds;
}
