/*
 * Supplies ids for new perspective rows.
 */
package com.almworks.jira.structure.services2g.perspective;

public interface IdGenerator {
  long nextId();
}
