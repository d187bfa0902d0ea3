package com.almworks.jira.structure.api2g.process;

/**
 * The state of a long-running process, as shown to the user. Its members are added as callers come to need them.
 */
public interface ProcessStatus {
}
