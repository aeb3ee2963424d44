package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 编辑技能帖的视频 */
public class EditItemVideosActivity extends ActivityBase {}
