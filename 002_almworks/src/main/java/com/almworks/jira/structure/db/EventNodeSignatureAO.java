package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A cluster node's event signature and the range of event ids it has written.
 */
@Preload
@Table(EventNodeSignatureAO.TABLE)
public interface EventNodeSignatureAO extends Entity {
  String TABLE = "EVENT_NODE_SIGN";

  String NODE = "C_NODE";
  String SIGN = "C_SIGN";
  String MIN_EID = "C_MINEID";
  String MAX_EID = "C_MAXEID";
  String UPDATED = "C_UPDATED";

  @Accessor(NODE) @NotNull @StringLength(190) String getNodeId();

  @Accessor(SIGN) @NotNull int getSignature();
  /**
   * Only the signature and the update time have setters; the node and the id range do not.
   */
  @Mutator(SIGN) void setSignature(int signature);

  /**
   * The range of event ids this node has written, from min to max.
   */
  @Accessor(MIN_EID) long getMinEid();

  @Accessor(MAX_EID) long getMaxEid();

  @Accessor(UPDATED) long getUpdated();
  @Mutator(UPDATED) void setUpdated(long updated);
}
