package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 编辑技能帖的基本信息 */
public class ItemBaseInfoSetActivity extends ActivityBase {}
