/*
 * One grammar rule: match tries to fill target from the lexer and reports success.
 */
package com.almworks.jira.structure.expr.parser;

import org.jetbrains.annotations.NotNull;

abstract class ExprParserRule {
  abstract boolean match(@NotNull ExprNodeBuilder target, ExprLexer lexer);
}
