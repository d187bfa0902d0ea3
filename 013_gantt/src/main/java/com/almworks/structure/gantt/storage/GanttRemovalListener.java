package com.almworks.structure.gantt.storage;

/**
 * Listener for gantt removal.
 */
public interface GanttRemovalListener {
    /**
     * Called with the numeric id of the gantt that was removed.
     */
    void onGanttRemoved(long ganttId);
}
