package com.almworks.structure.gantt.scheduling;

/**
 * Kinds of conflict between user-set dates and dates derived from dependencies or calendar limits.
 */
public enum ConflictType {
    /** manual start conflicts with the earliest start based on incoming dependencies */
    MS_D_S,
    /** manual finish conflicts with the earliest finish based on incoming dependencies */
    MS_D_F,
    /** earliest start doesn't fit into earliest week, or earliest finish doesn't fit into latest week */
    FD_E_W;
}
