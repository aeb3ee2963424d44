package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 设置技能帖的分类 */
public class ItemCatSetActivity extends ActivityBase {}
