/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.product;

import com.xyz.skill.base.ActivityBase;

public class SearchHintActivity extends ActivityBase {}
