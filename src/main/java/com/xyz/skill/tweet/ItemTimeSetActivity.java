package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 设置技能帖的起止时间 */
public class ItemTimeSetActivity extends ActivityBase {}
