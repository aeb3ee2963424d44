/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.profile.order;

import com.xyz.skill.base.ActivityBase;

public class OrderToActivity extends ActivityBase {}
