/*
 * Visitor over the kinds of gantt change, with one method per change class that receives the
 * concrete change and returns a T. Every method defaults to returning null, so an implementation
 * overrides only the changes it cares about and gets null for the rest.
 */
package com.almworks.structure.gantt.services.change;

public interface GanttChangeVisitor<T> {
    public default T visitConstraintChange(ConstraintChange change) {
        return null;
    }
    public default T visitSchedulingChange(SchedulingChange change) {
        return null;
    }
    public default T visitResourceAwareSchedulingChange(ResourceAwareSchedulingChange change) {
        return null;
    }
    public default T visitDependencyChange(BarDependencyChange change) {
        return null;
    }
    public default T visitConflictChange(ConflictChange change) {
        return null;
    }
    public default T visitBarTypeChange(BarTypeChange change) {
        return null;
    }
    public default T visitBarMaxCapacityChange(BarMaxCapacityChange change) {
        return null;
    }
    public default T visitBarSprintChange(BarSprintChange barSprintChange) {
        return null;
    }

    /**
     * Receives a ForceAutoSchedulingChange even though the method is named for scheduling mode, so
     * look it up by parameter type.
     */
    public default T visitSchedulingModeChange(ForceAutoSchedulingChange change) {
        return null;
    }
    public default T visitEstimateChange(EstimateChange change) {
        return null;
    }
    public default T visitDurationChange(DurationChange change) {
        return null;
    }
    public default T visitLevelingChange(LevelingChange change) {
        return null;
    }
    public default T visitBarLevelingDelayChange(BarLevelingDelayChange change) {
        return null;
    }

    public default T visitBarLevelingPriorityChange(BarLevelingPriorityChange change) {
        return null;
    }
}
