/*
 * Five modes, from COPY to SKIP; the constants carry no data or behaviour.
 */
package com.almworks.jira.structure.copy;

public enum GeneratorMode {
  COPY,
  REPLACE_INSERTERS,
  REPLACE_INSERTERS_EXTENDERS,
  REPLACE_ALL,
  SKIP
}
