/*
 * Declares how config beans of one type are loaded by id or name, listed, created, and parsed from
 * JSON.
 */
package com.almworks.structure.gantt.config;

import com.almworks.structure.gantt.exception.GanttException;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GanttConfigBeanProvider<Bean extends GanttConfigBean> {

    @NotNull
    Bean getConfigBean(long configId) throws GanttException;

    /**
     * Unlike the id lookups, this name lookup returns an Optional, so no matching bean can be an
     * empty result.
     */
    @NotNull
    Optional<Bean> getConfigBean(@NotNull String name) throws GanttException;

    @NotNull
    Bean getConfigBeanNoPermissionCheck(long configId) throws GanttException;

    List<Bean> getAllNoPermissionCheck() throws GanttException;

    long createConfig(@NotNull Bean bean);

    /**
     * Either JSON string may be null, yet the bean returned is declared non-null.
     */
    @NotNull
    Bean parse(long id, @Nullable String dataJson, @Nullable String permissionJson);
}
