/*
 * Collects the attributes an export needs and serves their loaded row values, kept apart by an
 * afterFiltering flag. requireAttribute records each attribute in a set keyed by that flag, and
 * getValues reads the values stored under the same flag in myValuesMap, so both maps use the same
 * Boolean keys. The one-argument forms fix the flag to true.
 */
package com.almworks.jira.structure.export;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.VersionedRowValues;
import com.almworks.jira.structure.api.export.ExportRenderContext;
import com.almworks.jira.structure.api.export.ExportRequestContext;
import com.almworks.jira.structure.attribute.AbstractContext;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractContextWithAttributes extends AbstractContext implements ExportRequestContext, ExportRenderContext {
  /**
   * Keyed by afterFiltering; a key is present only once at least one attribute has been required
   * for it.
   */
  protected Map<Boolean, Set<AttributeSpec<?>>> myWantedAttributesMap = new HashMap<>();
  protected Map<Boolean, RowValues> myValuesMap = new HashMap<>();

  protected AbstractContextWithAttributes(@NotNull JiraAuthenticationContext authenticationContext, @NotNull ApplicationProperties applicationProperties) {
    super(authenticationContext.getLoggedInUser());
  }

  @Override
  public final void requireAttribute(AttributeSpec<?> attribute) {
    if (attribute != null) {
      requireAttribute(attribute, true);
    }
  }

  @Override
  public void requireAttribute(AttributeSpec<?> attribute, boolean afterFiltering) {
    if (attribute != null) {
      // The set for a flag is created on first use; requiring the same spec twice leaves the set
      // unchanged, and null specs are ignored.
      myWantedAttributesMap.computeIfAbsent(afterFiltering, k -> new HashSet<>()).add(attribute);
    }
  }

  @Override
  @NotNull
  public final RowValues getValues() {
    return getValues(true);
  }

  @Override
  @NotNull
  public RowValues getValues(boolean afterFiltering) {
    // Until myValuesMap has an entry for this flag, the empty row values are returned, so callers
    // never receive null.
    return myValuesMap.getOrDefault(afterFiltering, VersionedRowValues.EMPTY);
  }
}
