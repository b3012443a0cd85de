/*
 * Stand-in for DexKit's org.luckypray.dexkit.query.enums.StringMatchType, written for this project;
 * only the kinds the module's queries use (Equals, and Contains, the default of usingStrings).
 */
package org.luckypray.dexkit.query.enums;

public enum StringMatchType {
    Contains,
    Equals
}
