/*
 * Lists the ways a node's image can be compared with a keyword.
 */
package com.dornemex.kddt.enums;

public enum MatchType {
    EQUALS, EQUALS_IGNORE_CASE,STARTS_WITH, ENDS_WILTH, CONTAINS
}
