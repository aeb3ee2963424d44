/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.tag;

import com.xyz.skill.base.ActivityBase;

public class TagListActivity extends ActivityBase {}
