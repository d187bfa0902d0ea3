package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * An effector process: its parameters (serialized), status, the user who started it, its process handle, the
 * effector preview (serialized), its times (created, queued, started, finished), the node it runs on and whether
 * the user has seen its outcome.
 */
@Table(EffectorProcessAO.TABLE)
public interface EffectorProcessAO extends Entity {
  String TABLE = "EFFECTOR_PROCESS";

  @Accessor("C_PARAMETERS") @StringLength(StringLength.UNLIMITED) String getParameters();

  @Accessor("C_STATUS") @NotNull @Indexed String getStatus();

  /**
   * Indexed, like the status, so processes can be looked up by user.
   */
  @Accessor("C_USER_KEY") @Indexed String getUserKey();

  @Accessor("C_PROCESS_HANDLE_ID") @NotNull long getProcessHandleId();

  @Accessor("C_EFFECTOR_PREVIEW") @StringLength(StringLength.UNLIMITED) String getEffectorPreview();

  @Accessor("C_CREATED") @NotNull long getCreated();

  /**
   * The boxed times may be null; only the creation time is declared not null.
   */
  @Accessor("C_QUEUED") Long getQueued();

  @Accessor("C_START_TIME") Long getStartTime();

  @Accessor("C_FINISH_TIME") Long getFinishTime();

  @Accessor("C_NODE_ID") String getNodeId();

  /**
   * Whether the user has seen the process's outcome.
   */
  @Accessor("C_ACKNOWLEDGED") boolean isAcknowledged();
}
