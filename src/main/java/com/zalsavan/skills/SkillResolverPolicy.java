/*
 * Three resolver modes: AUTO, MANUAL_ONLY and OFF.
 */
package com.zalsavan.skills;

public enum SkillResolverPolicy {
    AUTO,
    MANUAL_ONLY,
    OFF
}
