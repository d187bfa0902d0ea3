package com.almworks.jira.structure.db;

import com.almworks.structure.commons.db.SystemEntity;
import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The state of a background process: status, progress, current activity, the user managing it, its parameters,
 * whether it was cancelled, and when it last changed. A system entity: a restore (itself a process, its progress read
 * while the tables are locked) keeps its table.
 */
@Preload
@Table(ProcessStateAO.TABLE)
@SystemEntity
public interface ProcessStateAO extends Entity {
  String TABLE = "PROCESS_STATE";

  String STATUS = "C_STATUS";
  String PERCENT_COMPLETE = "C_PERCENT_COMPLETE";
  String ACTIVITY = "C_ACTIVITY";
  String MANAGING_USER = "C_MANAGING_USER";
  String PARAMETERS = "C_PARAMETERS";
  String CANCELLED = "C_CANCELLED";
  String TIMESTAMP = "C_TIMESTAMP";

  @Accessor(STATUS) @NotNull int getStatus();
  @Mutator(STATUS) void setStatus(int status);

  /**
   * Boxed, so the progress may be null.
   */
  @Accessor(PERCENT_COMPLETE) Integer getPercentComplete();
  @Mutator(PERCENT_COMPLETE) void setPercentComplete(Integer percentComplete);

  @Accessor(ACTIVITY) @StringLength(StringLength.UNLIMITED) String getActivity();
  @Mutator(ACTIVITY) void setActivity(String activity);

  /**
   * Capped at 190 characters and has no setter.
   */
  @Accessor(MANAGING_USER) @StringLength(190) String getManagingUser();

  @Accessor(PARAMETERS) @StringLength(StringLength.UNLIMITED) String getParameters();
  @Mutator(PARAMETERS) void setParameters(String parameters);

  /**
   * Boxed, so it may be null as well as true or false.
   */
  @Accessor(CANCELLED) Boolean getCancelled();
  @Mutator(CANCELLED) void setCancelled(Boolean cancelled);

  /**
   * When the state last changed.
   */
  @Accessor(TIMESTAMP) long getTimestamp();
  @Mutator(TIMESTAMP) void setTimestamp(long timestamp);
}
