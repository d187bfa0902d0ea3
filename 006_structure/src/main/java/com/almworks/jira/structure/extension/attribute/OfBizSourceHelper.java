package com.almworks.jira.structure.extension.attribute;

import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.Lists;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads the rows of an issue's child table (worklogs and the like) straight through OfBiz, for many issues at once:
 * the issue ids go into IN clauses of at most the batch size. Each row comes with its visibility columns (role level
 * and group level), so the reader can check who may see it.
 */
public class OfBizSourceHelper {
  private final OfBizDelegator myDelegator;
  private final String myTableName;
  private final String myIdField;
  private final String myIssueField;
  private final String myRoleLevelField;
  private final String myGroupLevelField;
  /**
   * Must be positive, since Lists.partition rejects a size of zero or less.
   */
  private final int myBatchSize;

  public OfBizSourceHelper(OfBizDelegator delegator, String tableName, String idField, String issueField,
    String roleLevelField, String groupLevelField, int batchSize)
  {
    myDelegator = delegator;
    myTableName = tableName;
    myIdField = idField;
    myIssueField = issueField;
    myRoleLevelField = roleLevelField;
    myGroupLevelField = groupLevelField;
    myBatchSize = batchSize;
  }

  /** The rows of the given issues, in id order within each batch of issues. */
  @NotNull
  public List<OfBizEntity> findAll(@NotNull List<Long> issueIds) {
    // Only the id, issue and two visibility columns are read.
    List<String> fields = Arrays.asList(myIdField, myIssueField, myRoleLevelField, myGroupLevelField);
    List<OfBizEntity> result = new ArrayList<>();
    // An empty list makes no query and returns an empty list. 2500 ids with a batch of 1000 make
    // three queries of 1000, 1000 and 500 ids. Order is by id only within a batch, and an issue id
    // repeated across batches returns its rows twice.
    for (List<Long> slice : Lists.partition(issueIds, myBatchSize)) {
      EntityExpr condition = new EntityExpr(myIssueField, EntityOperator.IN, slice);
      for (GenericValue row : myDelegator.findByCondition(myTableName, condition, fields, Collections.singletonList(myIdField))) {
        // A null role or group level means no restriction on that side.
        result.add(new OfBizEntity(row.getLong(myIdField), row.getLong(myIssueField), row.getLong(myRoleLevelField),
          row.getString(myGroupLevelField)));
      }
    }
    return result;
  }

  /** A row: its id, its issue, and the project role and group it is restricted to (none when null). */
  public static class OfBizEntity {
    private final Long myId;
    private final Long myIssueId;
    @Nullable
    private final Long myRoleLevel;
    @Nullable
    private final String myGroupLevel;

    public OfBizEntity(Long id, Long issueId, @Nullable Long roleLevel, @Nullable String groupLevel) {
      myId = id;
      myIssueId = issueId;
      myRoleLevel = roleLevel;
      myGroupLevel = groupLevel;
    }

    public Long getId() {
      return myId;
    }

    public Long getIssueId() {
      return myIssueId;
    }

    @Nullable
    public Long getRoleLevel() {
      return myRoleLevel;
    }

    @Nullable
    public String getGroupLevel() {
      return myGroupLevel;
    }
  }
}
