package com.almworks.jira.structure.api.backup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes an extension's data into the backup file (XML).
 */
public interface BackupWriter {
  /**
   * Every start element must be closed by a matching writeEndElement.
   */
  void writeStartElement(@NotNull String localName);

  void writeEndElement();

  /**
   * Writes an element with the text (nothing for null text).
   */
  void writeElement(@NotNull String localName, @Nullable String text);

  void writeAttribute(@NotNull String localName, @NotNull String value);

  /**
   * Text goes into the element last started.
   */
  void writeCharacters(@NotNull String text);
}
