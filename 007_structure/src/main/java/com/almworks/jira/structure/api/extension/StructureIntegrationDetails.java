package com.almworks.jira.structure.api.extension;

/**
 * A plugin module by which another app tells Structure about its integration (shown, for
 * example, as product logos next to structures). The project's files call no member of it
 * directly yet.
 */
public interface StructureIntegrationDetails {
}
