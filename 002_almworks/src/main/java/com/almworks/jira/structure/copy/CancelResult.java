package com.almworks.jira.structure.copy;

/**
 * What cancelling a copy process came to: nothing to worry about, some issues were cloned already,
 * the structure is almost copied, or the cloning could not be stopped.
 */
public enum CancelResult {
  DONT_WORRY, HAVE_CLONES, ALMOST_DONE, CANNOT_CANCEL
}
