package com.almworks.jira.structure.api.template;

/**
 * What a template step is given by the wizard: texts in the user's language and a place for
 * form errors.
 */
public interface NewStructureTemplateContext {
  /**
   * Reports an error of the form field with the given key.
   */
  void addError(String fieldKey, String message);

  /**
   * Use for user-entered values before putting them into HTML.
   */
  String htmlEncode(String s);

  String getText(String key);

  /**
   * values fill the placeholders of the text for key.
   */
  String getText(String key, String... values);
}
