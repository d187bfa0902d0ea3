/*
 * Holds one expression-parser error: the node it refers to, if any, and a localizable message made
 * from a message key and its format arguments.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.expr.ExprNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprParserError {
  @Nullable
  private final ExprNode myNode;
  @Nullable
  private final I18nText myMessage;

  public ExprParserError(@Nullable ExprNode node, @Nullable String messageKey, @NotNull Object... arguments) {
    myNode = node;
    // The message is built here from the key and arguments, so this constructor never leaves
    // myMessage null even when messageKey is null.
    myMessage = new I18nText(messageKey, arguments);
  }

  @Nullable
  public ExprNode getNode() {
    return myNode;
  }

  @Nullable
  public I18nText getMessage() {
    return myMessage;
  }

  @Override
  public String toString() {
    return "ExprParserError{" +
      "myNode=" + myNode +
      ", myMessage='" + myMessage + '\'' +
      '}';
  }
}
