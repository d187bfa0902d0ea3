/*
 * Supplies a loader only for the attribute with id "inherit", which takes another attribute as a
 * parameter and yields an InheritedValueLoader over it. Any other id, or a missing parameter,
 * returns null so the caller can look elsewhere.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.attribute.loader.basic.InheritedValueLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InheritedValueProvider implements AttributeLoaderProvider {
  private static final String INHERIT = "inherit";

  @Override
  @Nullable
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    String id = attributeSpec.getId();
    if (!INHERIT.equals(id)) {
      return null;
    }

    return createInheritedLoader(attributeSpec);
  }

  @Nullable
  private <T> AttributeLoader<T> createInheritedLoader(AttributeSpec<T> attributeSpec) {
    // The spec's format value is used as the key of the attribute parameter, e.g. format "text"
    // looks up the parameter named "text"; no such parameter returns null.
    AttributeSpec<T> dependentAttribute = attributeSpec.getParams().getAttributeParameter(attributeSpec.getFormat());
    if (dependentAttribute == null)
      return null;

    return new InheritedValueLoader<T>(attributeSpec, dependentAttribute);
  }
}
