/*
 * Defines one handler per kind of gantt change. Code that processes a change calls the change's
 * accept method, which runs the matching handler and returns its result of type T, with no
 * instanceof checks.
 */
package com.almworks.structure.gantt.rest.data.change;

import org.jetbrains.annotations.NotNull;

public interface RestGanttChangeVisitor<T> {

  T visitConstraintChange(@NotNull RestConstraintChange constraintChange);

  T visitSchedulingChange(@NotNull RestSchedulingChange schedulingChange);

  T visitDependencyChange(@NotNull RestDependencyChange dependencyChange);

  T visitUpdateConflictChange(@NotNull RestConflictChange updateConflictChange);

  T visitBarTypeChange(@NotNull RestBarTypeChange typeChange);

  T visitBarMaxCapacityChange(@NotNull RestBarMaxCapacityChange maxCapacityChange);

  T visitBarSprintChange(@NotNull RestBarSprintChange sprintChange);

  T visitBarLevelingPriorityChange(@NotNull RestBarLevelingPriorityChange priorityChange);

  T visitBarLevelingDelayChange(@NotNull RestBarLevelingDelayChange delayChange);
}
