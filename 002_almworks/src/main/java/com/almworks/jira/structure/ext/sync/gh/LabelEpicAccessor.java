/*
 * Reads and writes an issue's epic through a labels-style custom field whose values are epic issue
 * keys, using LabelService. Queries narrow the base JQL query by that field, and reads resolve
 * each label as an issue key, keeping only issues of the epic type. changeEpic writes the field at
 * once (one label holding the epic key, or none), records the issue id and appends an undo
 * command, so commitChanges has nothing to do. sendNotifications then reindexes and reports the
 * recorded ids, and it does so only once per instance.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
class LabelEpicAccessor extends AbstractEpicAccessor {
  private final LabelService myLabelService;
  private final CustomField myEpicField;
  /**
   * Stays null when the field applies to all issue types or has no associated types; otherwise it
   * holds the allowed type ids that changeEpic checks before writing.
   */
  private Set<String> myEpicFieldIssueTypes;
  /**
   * Collects ids written by changeEpic; sendNotifications sets it to null, so any change made
   * after that is no longer recorded.
   */
  private LongArray myLabelsUpdated = new LongArray();

  public LabelEpicAccessor(StructurePluginHelper helper, IssueEventBridge eventBridge, IssueIndexManager indexManager,
    LabelService labelService, SyncLogger log, IssueType epicType, CustomField epicField, Query baseQuery)
  {
    super(helper, eventBridge, indexManager, log, epicType, baseQuery);
    myLabelService = labelService;
    myEpicField = epicField;
    // The type restriction is only built for a field that is not global.
    if (!myEpicField.isAllIssueTypes()) {
      List types = epicField.getAssociatedIssueTypes();
      if (types != null) {
        // the associated issue types are IssueType objects since JIRA 7, GenericValues before
        myEpicFieldIssueTypes = Util.getJiraVersionSignature() >= 70000
            ? JiraFunc.ISSUETYPE_ID.hashSet(types)
            : JiraFunc.GENERICVALUE_STRING_ID.hashSet(types);
      }
    }
  }

  @Override
  public LongList getGHIssuesWithEpics(LongList epics) {
    Query query = myBaseQuery;
    // A null list means "any epic", so the query only requires the field to be non-empty.
    if (epics == null) {
      query = JqlQueryBuilder.newBuilder(query).where().defaultAnd().customField(myEpicField.getIdAsLong())
        .isNotEmpty().buildQuery();
    } else if (epics.isEmpty()) {
      return LongList.EMPTY;
    } else {
      // The field stores epic keys, so the ids are turned into keys; ids with no issue are
      // skipped.
      List<String> keys = new ArrayList<String>();
      for (int i = 0; i < epics.size(); i++) {
        MutableIssue epic = myHelper.getIssueManager().getIssueObject(epics.get(i));
        if (epic != null) keys.add(epic.getKey());
      }
      query = JqlQueryBuilder.newBuilder(query).where().defaultAnd().customField(myEpicField.getIdAsLong())
        .in(keys.toArray(new String[keys.size()])).buildQuery();
    }
    // A search failure is logged and treated as having no matching issues.
    try {
      return myHelper.searchQuery(query, myHelper.getUser());
    } catch (SearchException e) {
      myLog.warnExceptionIfDebug(e, "cannot sync in by epic field");
      return LongList.EMPTY;
    }
  }

  @Override
  public long getSingleEpicOf(long issueId) {
    LongList epics = getAllEpicsOf(issueId).getEpicIds();
    // Returns 0 for no epic and also for several, e.g. labels ABC-1 and ABC-2 that are both epics.
    return epics.size() == 1 ? epics.get(0) : 0;
  }

  @Override
  public EpicList getAllEpicsOf(long issueId) {
    LabelService.LabelsResult labels = getLabels(issueId);
    List<String> keys = getEpicKeys(labels);
    // Without labels only the issue id is kept; otherwise the id list can still be empty if no
    // label resolves to an epic, while the undo string keeps the raw labels.
    if (keys.isEmpty()) {
      return new EpicList(issueId);
    } else {
      return new EpicList(issueId, getEpicIds(keys), getQuotedLabels(labels));
    }
  }

  @Override
  public boolean canChangeEpicsIn(Collection<Project> projects) {
    // 12 is the Edit Issues permission
    if (projects.size() != 1 ||
      myHelper.hasPermission(12, projects.iterator().next(), myHelper.getUser()))
    {
      return true;
    }
    myLog.warn("cannot set Epic: user", StructureUtil.username(myHelper.getUser()), "does not have Edit Issue permission on",
      projects);
    return false;
  }

  @Override
  public void changeEpic(long issueId, long epicId, EpicList currentEpics, List<String> undoCommands) {
    // A non-positive epic id or a missing epic leaves the key null, which clears the field through
    // an empty label set.
    String epicKey = null;
    if (epicId > 0) {
      MutableIssue epicIssue = getIssue(epicId);
      if (epicIssue != null) epicKey = epicIssue.getKey();
    }
    CustomField epicField = myEpicField;
    assert epicField != null;
    final Set<String> allowedTypes = myEpicFieldIssueTypes;
    // The type check runs before any write; a disallowed type is logged and returns without an
    // undo entry.
    if (allowedTypes != null) {
      final Issue issue = getIssue(issueId);
      if (issue == null) return; // paranoia
      IssueType type = issue.getIssueTypeObject();
      String typeId = type == null ? null : type.getId();
      if (!allowedTypes.contains(typeId)) {
        myLog.warn("cannot set epic field " + epicField.getName() + " (" + epicField.getId() + ") on " +
          myLog.issue(issueId) + " (value " + epicKey + ") - this custom field is not allowed for issue type " +
          (type == null ? "null" : type.getName()));
        return;
      }
    }

    if (GreenhopperSynchronizer.logger.isDebugEnabled()) {
      myLog.debug("!apply! => GH set epic", epicKey, "to", myLog.issue(issueId));
    }

    Set<String> labels = epicKey == null ? Collections.<String>emptySet() : Collections.singleton(epicKey);

    Long fid = (Long) epicField.getIdAsLong();
    UserCompat user = UserCompat.from(myHelper.getUser());
    // The write happens only after validation succeeds; on failure the error messages are logged
    // and nothing is recorded.
    LabelService.SetLabelValidationResult vr = myLabelService.validateSetLabels(user, issueId, fid, labels);
    if (vr.isValid()) {
      myLabelService.setLabels(user, vr, false, false);
      if (myLabelsUpdated != null) myLabelsUpdated.add(issueId);
      // Undo format: "setEpic <fieldId> <issueId> <old quoted labels> [<new key>]"; clearing the
      // field leaves the brackets empty, e.g. [].
      if (undoCommands != null)
        undoCommands
          .add("setEpic " + epicField.getId() + " " + issueId + " " + currentEpics.getUndoValue() + " [" + (epicKey == null ? "" : epicKey) + "]");
    } else {
      myLog.warn("cannot update epic field", epicField, "of", myLog.issue(issueId), ':', vr.getErrorCollection().getErrorMessages());
    }
  }

  /**
   * Writes already happened in changeEpic, so there is nothing to flush here.
   */
  @Override
  public void commitChanges(List<String> undoCommands) {
  }

  @Override
  public void sendNotifications() {
    // Taking the list and nulling the field makes a second call a no-op; sortUnique collapses ids
    // changed several times before the reindex and the report.
    LongArray list = myLabelsUpdated;
    if (list != null) {
      myLabelsUpdated = null;
      if (!list.isEmpty()) {
        list.sortUnique();
        reindexIssues(list);
        myEventBridge.reportChanges(list, JiraChangeType.ISSUE_UPDATED);
      }
    }
  }

  private LabelService.LabelsResult getLabels(long issueId) {
    return myLabelService.getLabels(UserCompat.from(myHelper.getUser()), issueId, (Long) myEpicField.getIdAsLong());
  }

  private List<String> getEpicKeys(LabelService.LabelsResult lr) {
    // A null result gives no keys, so getAllEpicsOf returns an empty EpicList.
    if (lr == null) return Collections.emptyList();
    ArrayList<String> r = new ArrayList<String>();
    for (Label label : lr.getLabels()) {
      r.add(label.getLabel());
    }
    return r;
  }

  private LongList getEpicIds(List<String> keys) {
    LongArray r = new LongArray();
    for (String key : keys) {
      // A label that names no issue, or an issue of another type, is dropped.
      MutableIssue candidate = getIssue(key);
      if (candidate != null) {
        long candidateId = Util.nnl(candidate.getId());
        if (Util.equals(candidate.getIssueTypeObject(), myEpicType))
          r.add(candidateId);
      }
    }
    return r;
  }

  private String getQuotedLabels(LabelService.LabelsResult labels) {
    // Builds the labels comma-joined inside quotes, e.g. "ABC-1,ABC-2"; with no labels the result
    // is just two quote marks. The length > 1 test works because the buffer already starts with
    // the opening quote.
    StringBuilder r = new StringBuilder(20).append('"');
    if (labels != null) {
      Set<Label> lbs = labels.getLabels();
      if (lbs != null) {
        for (Label lb : lbs) {
          if (r.length() > 1) r.append(',');
          r.append(lb.getLabel());
        }
      }
    }
    r.append('"');
    return r.toString();
  }
}
