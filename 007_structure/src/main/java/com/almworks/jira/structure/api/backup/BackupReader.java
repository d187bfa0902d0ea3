package com.almworks.jira.structure.api.backup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads an extension's data from a backup file (XML). The reader is positioned on the start tag
 * of a section.
 */
public interface BackupReader {
  /**
   * Reads the current section, passing each element inside it to {@code elementReader}.
   */
  void readSection(@NotNull ElementReader elementReader);

  /**
   * For sections the reader does not handle, so reading carries on past them.
   */
  void skipSection();

  @Nullable
  String getAttributeValue(@Nullable String localName);

  @NotNull
  String getElementText();

  /**
   * The callback is called once per element inside the section being read.
   */
  interface ElementReader {
    /**
     * Called for each element of a section, with the reader on its start tag.
     */
    void readElement(@NotNull String name);
  }
}
