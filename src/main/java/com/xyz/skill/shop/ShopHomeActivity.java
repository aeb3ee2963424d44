/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.shop;

import com.xyz.skill.base.ActivityBase;

public class ShopHomeActivity extends ActivityBase {}
