/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.profile.order.match;

import com.xyz.skill.base.ActivityBase;

public class MatchOrdersActivity extends ActivityBase {}
