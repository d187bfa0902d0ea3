package com.almworks.jira.structure.clone;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.text.Collator;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Issue clone state/context
 *
 */

@SuppressWarnings("WeakerAccess")
public class IssueClonerState {
  /**
   * Private copy of the caller's ids, or null when none were given.
   */
  private final LongArray myIssueIds;
  private final IssueClonerParams myParams;
  private final IssueClonerResult myResult;
  /**
   * Starts at INITIAL and changes only through setStep; nothing here checks the order of steps.
   */
  private Step myStep = Step.INITIAL;
  private Project myTargetProject;
  private ApplicationUser myUser;
  private String myUserKey;
  private String myDisplayUsername;
  private I18nHelper myI18nHelper;
  private Locale myLocale;
  private Collator myCollator;
  /**
   * LinkedHashMap keeps issues in the order put, so both iterables follow that order; putting an
   * id again replaces its data but keeps its first position.
   */
  private final Map<Long, IssueData> myIssueData = new LinkedHashMap<Long, IssueData>();
  private Collection<Project> mySourceProjects;
  private Collection<Project> mySendMailProjects;
  private Collection<Project> myCanLinkProjects;
  private Collection<Project> myCanCommentProjects;
  private Collection<Project> myCanAttachProjects;
  private Collection<Project> myCanEditWatchersProjects;
  private Collection<Project> myCanEditProjects;
  /**
   * Boxed so null means no override; the getters then fall back to the params, and once set an
   * override cannot be cleared.
   */
  private Long myLinkTypeId;
  private Boolean myCloneComments;
  private Boolean myCloneAttachments;
  private Boolean myCloneLinks;
  private Boolean myCloneSubtasks;
  private Boolean myCloneWatchers;

  IssueClonerState(LongList issueIds, IssueClonerParams params) {
    myIssueIds = issueIds == null ? null : new LongArray(issueIds);
    myParams = params;
    myResult = new IssueClonerResult();
  }

  LongArray getIssueIds() {
    return myIssueIds;
  }

  IssueClonerParams getParams() {
    return myParams;
  }

  public IssueClonerResult getResult() {
    return myResult;
  }

  void setStep(Step newStep) {
    myStep = newStep;
  }

  Step getStep() {
    return myStep;
  }

  void setTargetProject(Project targetProject) {
    myTargetProject = targetProject;
  }

  Project getTargetProject() {
    return myTargetProject;
  }

  /**
   * Must run before getLocale, getCollator or getDisplayUsername, which stay null until then;
   * i18nHelper must be non-null because the locale is read from it. A null user gets the localized
   * anonymous name as display name, others their user name.
   */
  void setUser(ApplicationUser user, I18nHelper i18nHelper) {
    myI18nHelper = i18nHelper;
    myLocale = i18nHelper.getLocale();
    myCollator = Collator.getInstance(myLocale);
    myUser = user;
    myUserKey = StructureUtil.getUserKey(user);
    myDisplayUsername = user == null ? Util.getText(myLocale, "s.generic.anonymous.username") : user.getName();
  }

  ApplicationUser getUser() {
    return myUser;
  }

  /**
   * Same value as getUser.
   */
  ApplicationUser getApplicationUser() {
    return myUser;
  }

  String getUserKey() {
    return myUserKey;
  }

  String getDisplayUsername() {
    return myDisplayUsername;
  }

  I18nHelper getI18nHelper() {
    return myI18nHelper;
  }

  Locale getLocale() {
    return myLocale;
  }

  Collator getCollator() {
    return myCollator;
  }

  void putSourceIssue(Issue source) {
    // Keyed by the source issue id, so a second put for the same issue replaces the first.
    myIssueData.put(source.getId(), new IssueData(source));
  }

  Iterable<Issue> getSourceIssueObjects() {
    // A live view: each iterator walks the map as it is at that moment, and changing the map
    // during iteration fails on the next step.
    return new IssueDataIterable<Issue>() {
      @Override
      protected Issue convert(IssueData data) {
        return data.source;
      }
    };
  }

  Iterable<IssueData> getIssueDataObjects() {
    return new IssueDataIterable<IssueData>() {
      @Override
      protected IssueData convert(IssueData data) {
        return data;
      }
    };
  }

  IssueData getIssueData(Long issueId) {
    return myIssueData.get(issueId);
  }

  int getIssueCount() {
    return myIssueData.size();
  }

  void setSourceProjects(Collection<Project> projects) {
    // Copied into a HashSet so membership tests are hash lookups and later changes to the caller's
    // collection are not seen.
    mySourceProjects = new HashSet<Project>(projects);
  }

  /**
   * Requires setSourceProjects to have been called; the same holds for each is*Project query below
   * and its setter.
   */
  boolean isSourceProject(Project project) {
    return mySourceProjects.contains(project);
  }

  void setSendMailProjects(Collection<Project> projects) {
    mySendMailProjects = new HashSet<Project>(projects);
  }

  boolean isSendMailProject(Project project) {
    return mySendMailProjects.contains(project);
  }

  void setCanLinkProjects(Collection<Project> projects) {
    myCanLinkProjects = new HashSet<Project>(projects);
  }

  boolean isCanLinkProject(Project project) {
    return myCanLinkProjects.contains(project);
  }

  /**
   * A null issue gives false instead of failing; the link project set must still be set first.
   */
  boolean canLink(Issue issue) {
    return issue != null && isCanLinkProject(issue.getProjectObject());
  }

  void setCanCommentProjects(Collection<Project> projects) {
    myCanCommentProjects = new HashSet<Project>(projects);
  }

  boolean isCanCommentProject(Project project) {
    return myCanCommentProjects.contains(project);
  }

  void setCanAttachProjects(Collection<Project> projects) {
    myCanAttachProjects = new HashSet<Project>(projects);
  }

  boolean isCanAttachProject(Project project) {
    return myCanAttachProjects.contains(project);
  }

  void setCanEditWatchersProjects(Collection<Project> projects) {
    myCanEditWatchersProjects = new HashSet<Project>(projects);
  }

  boolean isCanEditWatchersProject(Project project) {
    return myCanEditWatchersProjects.contains(project);
  }

  void setCanEditProjects(Collection<Project> projects) {
    myCanEditProjects = new HashSet<Project>(projects);
  }

  boolean isCanEditProject(Project project) {
    return myCanEditProjects.contains(project);
  }

  boolean canEdit(Issue issue) {
    return issue != null && isCanEditProject(issue.getProjectObject());
  }

  void setLinkTypeId(long linkTypeId) {
    myLinkTypeId = linkTypeId;
  }

  long getLinkTypeId() {
    // With params link type 10 and no override this returns 10; after setLinkTypeId(20) it returns
    // 20.
    return myLinkTypeId == null ? myParams.getLinkTypeId() : myLinkTypeId;
  }

  void setCloneComments(boolean cloneComments) {
    myCloneComments = cloneComments;
  }

  boolean isCloneComments() {
    // The same override-or-params rule as getLinkTypeId holds for each clone flag.
    return myCloneComments == null ? myParams.isCloneComments() : myCloneComments;
  }

  void setCloneAttachments(boolean cloneAttachments) {
    myCloneAttachments = cloneAttachments;
  }

  boolean isCloneAttachments() {
    return myCloneAttachments == null ? myParams.isCloneAttachments() : myCloneAttachments;
  }

  void setCloneLinks(boolean cloneLinks) {
    myCloneLinks = cloneLinks;
  }

  boolean isCloneLinks() {
    return myCloneLinks == null ? myParams.isCloneLinks() : myCloneLinks;
  }

  void setCloneSubtasks(boolean cloneSubtasks) {
    myCloneSubtasks = cloneSubtasks;
  }

  boolean isCloneSubtasks() {
    return myCloneSubtasks == null ? myParams.isCloneSubtasks() : myCloneSubtasks;
  }

  void setCloneWatchers(boolean cloneWatchers) {
    myCloneWatchers = cloneWatchers;
  }

  boolean isCloneWatchers() {
    return myCloneWatchers == null ? myParams.isCloneWatchers() : myCloneWatchers;
  }

  /**
   * Phases of a clone run, stored by setStep.
   */
  enum Step {
    INITIAL,
    INPUT_VALIDATION,
    ISSUE_VALIDATION,
    CLONE_ISSUES
  }

  /**
   * Per-issue record: subtask is captured once from the source at construction, while
   * validationResult and clone are filled in later and stay null until then.
   */
  static class IssueData {
    boolean subtask;
    Issue source;
    IssueService.CreateValidationResult validationResult;
    Issue clone;

    IssueData(Issue source) {
      this.subtask = source.isSubTask();
      this.source = source;
    }
  }

  /**
   * Base for read-only views over the issue data; each iterator() call wraps a fresh iterator over
   * the map values and maps each value through convert.
   */
  private abstract class IssueDataIterable<T> implements Iterable<T> {
    @Override
    public Iterator<T> iterator() {
      return new Iterator<T>() {
        private final Iterator<IssueData> myDelegate = myIssueData.values().iterator();

        @Override
        public boolean hasNext() {
          return myDelegate.hasNext();
        }

        @Override
        public T next() {
          return convert(myDelegate.next());
        }

        @Override
        public void remove() {
          // Removal is refused so the views cannot change the stored issue data.
          throw new UnsupportedOperationException();
        }
      };

    }

    protected abstract T convert(IssueData data);
  }
}
