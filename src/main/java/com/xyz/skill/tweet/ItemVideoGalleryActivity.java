package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 播放技能帖的视频 */
public class ItemVideoGalleryActivity extends ActivityBase {}
