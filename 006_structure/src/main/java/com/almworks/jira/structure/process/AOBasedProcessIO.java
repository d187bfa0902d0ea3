/*
 * Stores process state as ProcessStateAO rows through AOHelper, one row per process id. Display
 * parameters and activity are kept as JSON strings, written and read by one shared ObjectMapper.
 * Every setter goes through updateRecord, which loads the row, lets a lambda change it and then
 * saves it; a lambda throws Break to abandon the change without saving. A missing row makes
 * getSnapshot return null, while setters only log it.
 */
package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.ProcessStateAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.util.Break;
import com.atlassian.jira.user.ApplicationUser;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedProcessIO implements ProcessIO {
  private final Logger logger = LoggerFactory.getLogger(AOBasedProcessIO.class);
  private final AOHelper myAOHelper;
  /**
   * Built by StructureUtil.withUnknownPropertiesMapper and used both to write and to read the JSON
   * columns.
   */
  private final ObjectMapper myMapper = StructureUtil.withUnknownPropertiesMapper();

  public AOBasedProcessIO(AOHelper ao) {
    myAOHelper = ao;
  }

  @Override
  @Nullable
  public ReadonlyProcessSnapshot getSnapshot(@NotNull Long id) throws IOException {
    ProcessStateAO record = findRecord(id);
    if (record == null) {
      return null;
    }
    ProcessStatus status = ProcessStatus.valueOf(record.getStatus());
    long timestamp = record.getTimestamp();
    String paramsString = record.getParameters();
    // A column holding JSON that cannot be parsed makes readValue throw IOException, which reaches
    // the caller of getSnapshot.
    ProcessDisplayParameters parameters = paramsString == null
      ? null
      : myMapper.readValue(paramsString, ProcessDisplayParameters.class);
    String managingUser = record.getManagingUser();
    String activityString = record.getActivity();
    I18nText activity = activityString == null
      ? null
      : myMapper.readValue(activityString, I18nText.class);
    // A null percent column reads as -1, the same value createNew stores in a fresh row.
    int percentComplete = StructureUtil.nn(record.getPercentComplete(), -1);
    // A null cancelled column counts as not cancelled.
    boolean cancelled = Boolean.TRUE.equals(record.getCancelled());
    return new ProcessSnapshot(status, timestamp, parameters, managingUser, activity, percentComplete, cancelled);
  }

  @Override
  @NotNull
  public Long createNew(@Nullable ApplicationUser managingUser, @Nullable ProcessDisplayParameters displayParameters) {
    try {
      String paramsString = displayParameters == null
          ? null
          : myMapper.writeValueAsString(displayParameters);
      String userString = JiraUsers.getKeyFor(managingUser);
      // An empty key is turned into null, so the column holds either null or a non-empty key.
      if (StringUtils.isEmpty(userString)) userString = null;
      // A fresh row starts PENDING at the current time, with no activity, percent -1 and not
      // cancelled.
      ProcessStateAO record = myAOHelper.create(ProcessStateAO.class,
          new DBParam("C_STATUS", ProcessStatus.PENDING.getValue()),
          new DBParam("C_TIMESTAMP", System.currentTimeMillis()),
          new DBParam("C_PARAMETERS", paramsString),
          new DBParam("C_MANAGING_USER", userString),
          new DBParam("C_ACTIVITY", null),
          new DBParam("C_PERCENT_COMPLETE", -1),
          new DBParam("C_CANCELLED", false)
      );
      // The row id is an int and is widened here; delete and findRecord narrow it back with
      // intValue.
      return (long) record.getID();
    }
    catch (IOException e) {
      // Serialization failure is rethrown unchecked, so no row is created.
      throw new StructureRuntimeException("Cannot serialize process parameters on create", e);
    }
  }

  @Override
  public void setStatus(@NotNull Long id, @NotNull ProcessStatus status) {
    updateRecord(id, r -> {
      r.setStatus(status.getValue());
      // Only status changes refresh the timestamp, and deleteBefore picks rows to remove by that
      // timestamp.
      r.setTimestamp(System.currentTimeMillis());
    });
  }

  @Override
  public void setDisplayParameters(@NotNull Long id, @NotNull ProcessDisplayParameters parameters) {
    updateRecord(id, r -> {
      try {
        r.setParameters(myMapper.writeValueAsString(parameters));
      }
      catch (IOException e) {
        logger.error("Cannot serialize display parameters for process {}", id);
        // Break makes updateRecord return before saving, so the stored parameters stay as they
        // were.
        throw new Break(e);
      }
    });
  }

  @Override
  public void setProgress(@NotNull Long id, @Nullable I18nText activity, @Nullable Integer percentComplete) {
    // With nothing to write, the row is not even looked up.
    if (activity == null && percentComplete == null) {
      return;
    }
    updateRecord(id, r -> {
      try {
        // A null argument leaves its column unchanged. If activity cannot be serialized, the
        // percent is not set either, and the save is skipped.
        if (activity != null) r.setActivity(myMapper.writeValueAsString(activity));
        if (percentComplete != null) r.setPercentComplete(percentComplete);
      } catch (IOException e) {
        logger.error("Cannot serialize activity for process {}", id);
        throw new Break(e);
      }
    });
  }

  @Override
  public void setCancelled(@NotNull Long id) {
    updateRecord(id, r -> r.setCancelled(true));
  }

  @Override
  public void delete(@NotNull Long id) {
    myAOHelper.delete(ProcessStateAO.class, id.intValue());
  }

  @Override
  public void deleteBefore(long timestamp, @NotNull List<Long> excludeIds) {
    // With an empty exclusion list, only the timestamp bound is passed, so no empty NOT IN list is
    // built.
    AOHelper.Where[] condition = excludeIds.isEmpty()
        ? new AOHelper.Where[]{AOHelper.whereLt("C_TIMESTAMP", timestamp)}
        : new AOHelper.Where[]{
            AOHelper.whereLt("C_TIMESTAMP", timestamp),
            AOHelper.whereNotIn("ID", excludeIds)
          };
    myAOHelper.delete(ProcessStateAO.class, condition);
  }

  @Nullable
  private ProcessStateAO findRecord(@NotNull Long id) {
    return myAOHelper.get(ProcessStateAO.class, id.intValue());
  }

  /**
   * Loads the row, applies the change and saves it. A missing row is logged and ignored. A Break
   * thrown by the change skips the save.
   */
  private void updateRecord(@NotNull Long id, Consumer<ProcessStateAO> code) {
    ProcessStateAO record = findRecord(id);
    if (record == null) {
      logger.error("Cannot find process to update {}", id);
      return;
    }
    try {
      code.accept(record);
    }
    catch (Break b) {
      return;
    }
    // Reached only when the change completed without Break.
    AOHelper.save(record);
  }
}
