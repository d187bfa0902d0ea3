package com.almworks.structure.commons.job;

/**
 * Marks a job that is run once and never registered with the job manager: it gets an id, but
 * nobody can look it up, poll or cancel it by that id.
 */
public interface OneShotJob {
}
