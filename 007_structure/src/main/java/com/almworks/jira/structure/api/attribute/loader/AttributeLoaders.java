package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.loader.builder.ItemAttributeLoaderBuilder;
import com.almworks.jira.structure.api.attribute.loader.builder.SingleRowAttributeLoaderBuilder;
import com.almworks.jira.structure.api.attribute.loader.builder.UniDerivedAttributeLoaderBuilder;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.atlassian.jira.issue.Issue;

import org.jetbrains.annotations.NotNull;

/**
 * Starting points of the loader builders.
 */
public class AttributeLoaders {
  /**
   * The item object stays Object until itemClass narrows it.
   */
  @NotNull
  public static <T> ItemAttributeLoaderBuilder<T, Object> itemLoader(@NotNull AttributeSpec<T> spec) {
    return new ItemAttributeLoaderBuilder<>(spec);
  }

  /** An item loader for issues, with the issue as the item object. */
  @NotNull
  public static <T> ItemAttributeLoaderBuilder<T, Issue> issueLoader(@NotNull AttributeSpec<T> spec) {
    // Sets the item type and the item class together, so the two match.
    return new ItemAttributeLoaderBuilder<T, Object>(spec).itemType(CoreItemTypes.ISSUE).itemClass(Issue.class);
  }

  @NotNull
  public static <T> SingleRowAttributeLoaderBuilder<T> singleRowLoader(@NotNull AttributeSpec<T> spec) {
    return new SingleRowAttributeLoaderBuilder<>(spec);
  }

  /**
   * The dependency's values are of type D and the loader's own values are of type T.
   */
  @NotNull
  public static <T, D> UniDerivedAttributeLoaderBuilder<T, D> derivedLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<D> dependency) {
    return new UniDerivedAttributeLoaderBuilder<>(spec, dependency);
  }
}
