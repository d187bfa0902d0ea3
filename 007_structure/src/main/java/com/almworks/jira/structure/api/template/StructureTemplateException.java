package com.almworks.jira.structure.api.template;

/**
 * A structure cannot be made from a template; the message is shown to the user.
 */
public class StructureTemplateException extends Exception {
  public StructureTemplateException(String message) {
    super(message);
  }

  /**
   * With no message, getMessage returns the cause's toString, and that is what the user sees.
   */
  public StructureTemplateException(Throwable cause) {
    super(cause);
  }

  public StructureTemplateException(String message, Throwable cause) {
    super(message, cause);
  }
}
