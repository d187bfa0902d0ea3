package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A synchronizer: a plugin module that keeps a structure and some data in the host (links,
 * sub-tasks, agile boards...) in agreement. An installed synchronizer is a {@link SyncInstance}
 * with its own parameters; incremental runs get the changes since the last run, full runs
 * ("resync") look at everything.
 */
public interface StructureSynchronizer {
  /**
   * @return the module descriptor the synchronizer was created from
   */
  @NotNull
  SynchronizerDescriptor getDescriptor();

  /**
   * @return false if the synchronizer cannot work now (for example, an integration is missing)
   */
  boolean isAvailable();

  /**
   * @return true if the synchronizer can run automatically on changes
   */
  boolean isAutosyncSupported();

  /**
   * Asked once per direction, INBOUND or OUTBOUND, so a synchronizer may support just one.
   */
  boolean isDirectionSupported(@NotNull SyncDirection direction);

  /**
   * @return a one-line description of the configuration
   */
  @Nullable
  String getConfigDescription(@Nullable Object parameters);

  /**
   * Never null; several lines of detail, unlike the single line from getConfigDescription.
   */
  @NotNull
  List<String> getConfigDescriptionDetails(@Nullable Object parameters);

  /**
   * @return what a full run with these parameters may change, for the user to confirm
   */
  @NotNull
  List<String> getPossibleResyncEffects(@Nullable Object parameters);

  /**
   * Builds the parameters from the submitted form; errors are added to {@code action}.
   *
   * @return the parameters, or null if the form has errors
   */
  @Nullable
  Object buildParametersFromForm(@NotNull Map<String, ?> form, @NotNull JiraWebActionSupport action);

  /**
   * Fills the form from existing parameters, the opposite direction of buildParametersFromForm.
   */
  void addFormParameters(@Nullable Object parameters, @NotNull Map<String, Object> form);

  /**
   * Fills the form when there are no parameters yet.
   */
  void addDefaultFormParameters(@NotNull Map<String, Object> form);

  /**
   * @return the stored form of the parameters
   */
  @Nullable
  String storeParameters(@Nullable Object parameters) throws StructureSynchronizerException;

  /**
   * Takes the string produced by storeParameters and gives back the object form that the other
   * methods accept.
   */
  @Nullable
  Object restoreParameters(@Nullable String stored) throws StructureSynchronizerException;

  /**
   * Incremental run: applies the changes in {@code data} (null if not known) to the forest.
   */
  void sync(@NotNull SyncInstance instance, @Nullable IncrementalSyncData data, @NotNull ForestSource forestSource)
    throws StructureException;

  /**
   * Full run over the whole forest.
   */
  void resync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource) throws StructureException;
}
