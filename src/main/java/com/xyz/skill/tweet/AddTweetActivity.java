package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 发布技能帖 */
public class AddTweetActivity extends ActivityBase {}
