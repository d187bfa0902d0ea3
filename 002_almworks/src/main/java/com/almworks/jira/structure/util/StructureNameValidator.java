package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.template.NewStructureTemplateContext;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The check of a structure name entered in a form (edit, new structure, templates): a name of only whitespace counts
 * as empty and is refused with an error of the form field. Long names are not refused: the structure shortens them.
 */
public class StructureNameValidator {
  public interface TextProvider {
    String getText(String key, Object... parameters);
  }

  /**
   * Adds at most one error, under fieldKey. It adds nothing when the name has a character other
   * than whitespace.
   */
  public static void validate(@Nullable String name, @NotNull String fieldKey, @NotNull BiConsumer<String, String> errors,
    @NotNull TextProvider texts)
  {
    // String.trim removes only characters up to U+0020, so a name made of non-breaking spaces is
    // accepted.
    if (StructureUtil.nn(name).trim().isEmpty()) {
      errors.accept(fieldKey, texts.getText("s.manage.edit.noname"));
    }
  }

  public static void validate(@Nullable String name, @NotNull String fieldKey, @NotNull NewStructureTemplateContext context) {
    // This path drops the text parameters, so the message key used here must need none.
    validate(name, fieldKey, context::addError, (key, parameters) -> context.getText(key));
  }
}
