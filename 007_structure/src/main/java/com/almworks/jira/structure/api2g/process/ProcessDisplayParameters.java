package com.almworks.jira.structure.api2g.process;

/**
 * How a long-running process is shown to the user. Its members are added as callers come to need them.
 */
public interface ProcessDisplayParameters {
}
