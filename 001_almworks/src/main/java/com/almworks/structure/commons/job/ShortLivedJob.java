package com.almworks.structure.commons.job;

/**
 * Marks a job whose record is dropped soon after it finishes: nobody polls it for long.
 */
public interface ShortLivedJob {
}
