/*
 * Adds two things to the shared context: the attribute specs that columns ask for through
 * requireAttribute, and a row-values holder that subclasses fill in later. getValues never returns
 * null and falls back to VersionedRowValues.EMPTY until values are set.
 */
package com.almworks.jira.structure.services.columns;

import com.almworks.jira.structure.api.column.ColumnRenderContext;
import com.almworks.jira.structure.api.column.ColumnRequestContext;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.RowValues;
import com.almworks.jira.structure.api2g.attribute.VersionedRowValues;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractContextWithAttributes extends AbstractContext implements ColumnRequestContext, ColumnRenderContext {

  /**
   * Because this is a set, asking for the same spec twice keeps one entry, and null requests are
   * dropped before they reach it.
   */
  protected final Set<AttributeSpec<?>> myWantedAttributes = new HashSet<>();
  protected RowValues myValues;

  protected AbstractContextWithAttributes(@NotNull JiraAuthenticationContext authContext, @NotNull ApplicationProperties appProperties) {
    super(authContext, appProperties);
  }

  @Override
  public final void requireAttribute(AttributeSpec<?> attribute) {
    if (attribute != null) {
      myWantedAttributes.add(attribute);
    }
  }

  @NotNull
  public final RowValues getValues() {
    return myValues == null ? VersionedRowValues.EMPTY : myValues;
  }
}
