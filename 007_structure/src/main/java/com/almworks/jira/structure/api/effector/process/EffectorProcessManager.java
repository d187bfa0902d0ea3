package com.almworks.jira.structure.api.effector.process;

import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts and controls effector processes.
 */
public interface EffectorProcessManager {
  /**
   * Throws StructureException if the installed effectors cannot be run on the structure; starts
   * nothing.
   */
  void validateStartProcess(@NotNull List<EffectorInstance> effectorInstances, long structureId) throws StructureException;

  void validateStartProcess(@NotNull String moduleKey, @NotNull Map<String, Object> parameters, @NotNull ForestSpec forestSpec)
    throws StructureException;

  /**
   * Starts calculating the effects of the installed effectors on the structure.
   *
   * @param requiresConfirmation stop after calculation until the user confirms
   * @return the process id
   */
  long startProcess(@NotNull List<EffectorInstance> effectorInstances, long structureId, boolean requiresConfirmation)
    throws StructureException;

  /**
   * Same as above, but for a single effector given by module key and parameters, run on any
   * forest.
   */
  long startProcess(@NotNull String moduleKey, @NotNull Map<String, Object> parameters, @NotNull ForestSpec forestSpec,
    boolean requiresConfirmation) throws StructureException;

  /**
   * Starts reverting the applied effects of a process (the given records only, or all if null).
   */
  long startUndoProcess(long processId, @Nullable Collection<Integer> recordIndexes) throws StructureException;

  @NotNull
  EffectorProcess getProcess(long processId) throws StructureException;

  @NotNull
  List<EffectRecord> getEffectRecords(long processId) throws StructureException;

  @NotNull
  List<EffectorProcess> findProcesses(@Nullable ApplicationUser user, @Nullable EffectorProcess.Status status,
    @Nullable Long structureId);

  @NotNull
  List<EffectorProcess> getRunningProcessesForUser(@NotNull ApplicationUser user);

  /**
   * Lets a process that waits for confirmation go on to apply its calculated effects.
   */
  void confirm(long processId) throws StructureException;

  void cancel(long processId) throws StructureException;

  void acknowledgeFinished(long processId) throws StructureException;

  void deleteCalculated(long processId) throws StructureException;

  /**
   * Continues applying a process whose application was interrupted.
   */
  void resumeInterrupted(long processId) throws StructureException;
}
