/*
 * An activity with no members; everything comes from ActivityBase.
 */
package com.xyz.skill;

import com.xyz.skill.base.ActivityBase;

public class WebPageActivity extends ActivityBase {}
