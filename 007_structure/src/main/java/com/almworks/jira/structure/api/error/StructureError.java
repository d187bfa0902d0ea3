package com.almworks.jira.structure.api.error;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error that the Structure API reports with {@link StructureException}: a numeric code, a name and a category.
 * The default methods start building an exception with this error.
 */
public interface StructureError {
  int getCode();

  @NotNull
  String name();

  @NotNull
  StructureErrorCategory getCategory();

  /**
   * Compares categories by identity; getCategory is never null, so is(null) is false.
   */
  default boolean is(@Nullable StructureErrorCategory category) {
    return getCategory() == category;
  }

  /**
   * Returns false for a null or empty array.
   */
  default boolean isOneOf(StructureErrorCategory... categories) {
    if (categories != null) {
      for (StructureErrorCategory category : categories) {
        if (is(category)) return true;
      }
    }
    return false;
  }

  /**
   * Matches by code rather than by identity, so different error objects with the same code match.
   * Null entries are skipped.
   */
  default boolean isOneOf(StructureError... errors) {
    if (errors != null) {
      for (StructureError error : errors) {
        if (error != null && error.getCode() == getCode()) return true;
      }
    }
    return false;
  }

  default boolean isNotFoundError() {
    return is(StructureErrorCategory.NOT_FOUND);
  }

  default boolean isPermissionError() {
    return is(StructureErrorCategory.NO_PERMISSION);
  }

  /**
   * Each of these methods starts a new builder, so calls on one error never share state.
   */
  default StructureException.Builder forStructure(@Nullable Long structureId) {
    return new StructureException.Builder(this).forStructure(structureId);
  }

  default StructureException.Builder forView(@Nullable Long viewId) {
    return new StructureException.Builder(this).forView(viewId);
  }

  default StructureException.Builder forRow(@Nullable Long rowId) {
    return new StructureException.Builder(this).forRow(rowId);
  }

  default StructureException.Builder forItem(@Nullable ItemIdentity itemId) {
    return new StructureException.Builder(this).forItem(itemId);
  }

  default StructureException.Builder forIssue(@Nullable Long issueId) {
    return new StructureException.Builder(this).forIssue(issueId);
  }

  default StructureException.Builder causedBy(@Nullable Throwable cause) {
    return new StructureException.Builder(this).causedBy(cause);
  }

  /**
   * These three build the exception right away, without object ids or a cause.
   */
  default StructureException withMessage(@Nullable String message) {
    return new StructureException.Builder(this).withMessage(message);
  }

  default StructureException withLocalizedMessage(@NotNull String i18nKey, Object... arguments) {
    return new StructureException.Builder(this).withLocalizedMessage(i18nKey, arguments);
  }

  default StructureException withoutMessage() {
    return new StructureException.Builder(this).withoutMessage();
  }
}
