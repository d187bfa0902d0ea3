package com.almworks.jira.structure.savedcolumn;

import com.almworks.jira.structure.api.view.ViewSpecification;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sources of saved columns (bundled and stored by users), and the resolution of view columns that refer to them.
 */
public interface SavedColumnManager {
  @NotNull
  List<SavedColumnSource> getColumnSources();

  /**
   * Null when no source has this id, e.g. for the source part of a reference to a source that
   * isn't registered.
   */
  @Nullable
  SavedColumnSource getColumnSource(@NotNull String sourceId);

  /**
   * Replaces references to saved columns in the view with the saved columns' keys and parameters, as far as the
   * context may read them; references to saved columns that no longer exist are removed.
   */
  @NotNull
  ViewSpecification adjustViewSpecification(@NotNull ViewSpecification viewSpecification, @NotNull SavedColumnContext context);
}
