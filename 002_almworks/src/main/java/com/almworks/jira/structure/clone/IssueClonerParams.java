/*
 * Immutable bundle of one user's cloning choices: target project, summary prefix and suffix,
 * labels, link type and direction, and flags for which parts of an issue to copy and whether to
 * send mail. All values are fixed at construction. IssueClonerState reads the link type and the
 * clone flags from here whenever it holds no override of its own.
 */
package com.almworks.jira.structure.clone;

/**
 * User issue cloning parameters/preferences
 *
 */

public class IssueClonerParams {
  private final long myTargetProjectId;
  private final String mySummaryPrefix;
  private final String mySummarySuffix;
  private final String myLabels;
  private final long myLinkTypeId;
  private final boolean myInwardLink;
  private final boolean myCloneComments;
  private final boolean myCloneAttachments;
  private final boolean myCloneLinks;
  private final boolean myCloneSubtasks;
  private final boolean myCloneWatchers;
  private final boolean mySendMail;
  private final boolean myCopyGenerators;

  public IssueClonerParams(long targetProjectId, String summaryPrefix, String summarySuffix, String labels, long linkTypeId, boolean inwardLink, boolean cloneComments, boolean cloneAttachments, boolean cloneLinks, boolean cloneSubtasks, boolean cloneWatchers, boolean sendMail, boolean copyGenerators) {
    myTargetProjectId = targetProjectId;
    // Prefix and suffix are trimmed once here, so "  [Copy] " is stored as "[Copy]"; null stays
    // null rather than becoming empty, so readers must still check for null.
    mySummaryPrefix = summaryPrefix == null ? null : summaryPrefix.trim();
    mySummarySuffix = summarySuffix == null ? null : summarySuffix.trim();
    // Labels are kept exactly as given, neither trimmed nor split.
    myLabels = labels;
    myLinkTypeId = linkTypeId;
    myInwardLink = inwardLink;
    myCloneComments = cloneComments;
    myCloneAttachments = cloneAttachments;
    myCloneLinks = cloneLinks;
    myCloneSubtasks = cloneSubtasks;
    myCloneWatchers = cloneWatchers;
    mySendMail = sendMail;
    myCopyGenerators = copyGenerators;
  }

  /**
   * Read by IssueClonerState, which has no setter for the target project, so this value is the
   * only source for it there.
   */
  public long getTargetProjectId() {
    return myTargetProjectId;
  }

  public String getSummaryPrefix() {
    return mySummaryPrefix;
  }

  public String getSummarySuffix() {
    return mySummarySuffix;
  }

  public String getLabels() {
    return myLabels;
  }

  /**
   * Default link type; IssueClonerState.getLinkTypeId returns this only while no override was set
   * on the state.
   */
  public long getLinkTypeId() {
    return myLinkTypeId;
  }

  public boolean isInwardLink() {
    return myInwardLink;
  }

  /**
   * Like the other clone flags below, this is a default that IssueClonerState uses until a setter
   * there overrides it for the run.
   */
  public boolean isCloneComments() {
    return myCloneComments;
  }

  public boolean isCloneAttachments() {
    return myCloneAttachments;
  }

  public boolean isCloneLinks() {
    return myCloneLinks;
  }

  public boolean isCloneSubtasks() {
    return myCloneSubtasks;
  }

  public boolean isCloneWatchers() {
    return myCloneWatchers;
  }

  public boolean isSendMail() {
    return mySendMail;
  }

  public boolean isCopyGenerators() {
    return myCopyGenerators;
  }
}
