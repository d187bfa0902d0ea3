package com.almworks.jira.structure.api2g.attribute.loader;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.atlassian.annotations.PublicSpi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 *   The factory that instantiates a loader of a requested attribute.
 * </p>
 *
 * <p>
 *   The factory needs to know whether it can load the given attribute.
 *   Once you determine that you can provide a loader, you need to provide an {@link AttributeLoader} of the correct type.
 * </p>
 */
@PublicSpi
public interface AttributeLoaderProvider {
  /**
   * Provides a loader for an attribute spec, given its context.
   *
   * @param spec specification of the requested attribute
   * @param context the attribute context
   * @return {@link AttributeLoader} or {@code null} if {@code spec} doesn't meet the requirements
   */
  @Nullable
  AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec, @NotNull AttributeContext context) throws StructureColumnException;
}
