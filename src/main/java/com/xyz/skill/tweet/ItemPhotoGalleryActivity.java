package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 浏览技能帖的照片 */
public class ItemPhotoGalleryActivity extends ActivityBase {}
