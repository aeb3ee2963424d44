package com.xyz.skill.tweet;

import com.xyz.skill.base.ActivityBase;

/** 搜索技能帖 */
public class SearchHintActivity extends ActivityBase {}
