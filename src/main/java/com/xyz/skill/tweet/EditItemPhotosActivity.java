package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 编辑技能帖的照片 */
public class EditItemPhotosActivity extends ActivityBase {}
