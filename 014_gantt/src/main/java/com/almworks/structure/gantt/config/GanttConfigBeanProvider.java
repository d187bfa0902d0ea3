package com.almworks.structure.gantt.config;

import com.almworks.structure.gantt.exception.GanttException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface GanttConfigBeanProvider<Permissions> {

    /**
     * Unlike the NoPermissionCheck variants, this lookup is the one whose name does not exempt it
     * from a permission check.
     */
    @NotNull
    GanttConfigBean<Permissions> getConfigBean(long configId) throws GanttException;

    @NotNull
    GanttConfigBean<Permissions> getConfigBeanNoPermissionCheck(long configId) throws GanttException;

    List<GanttConfigBean<Permissions>> getAllNoPermissionCheck() throws GanttException;

}
