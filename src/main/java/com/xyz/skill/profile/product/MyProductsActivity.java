/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.profile.product;

import com.xyz.skill.base.ActivityBase;

public class MyProductsActivity extends ActivityBase {}
