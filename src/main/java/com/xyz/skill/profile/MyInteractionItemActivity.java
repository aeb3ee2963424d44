/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.profile;

import com.xyz.skill.base.ActivityBase;

public class MyInteractionItemActivity extends ActivityBase {}
