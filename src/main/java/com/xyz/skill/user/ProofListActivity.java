/*
 * Activity with no members of its own; all behavior comes from ActivityBase.
 */
package com.xyz.skill.user;

import com.xyz.skill.base.ActivityBase;

public class ProofListActivity extends ActivityBase {}
