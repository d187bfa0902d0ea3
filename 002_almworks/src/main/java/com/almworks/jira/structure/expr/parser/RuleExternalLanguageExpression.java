package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.util.lang.PositionBackup;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import static com.almworks.jira.structure.expr.parser.ExprFixedToken.LBRACE;
import static com.almworks.jira.structure.expr.parser.ExprFixedToken.RBRACE;

/**
 * "jql{...}" or "sjql{...}": a query in another language, kept as text for the query aggregation
 * of that name; it takes no modifiers.
 */
class RuleExternalLanguageExpression extends ExprParserRule {
  static final Set<String> LANGUAGES = ImmutableSet.of("jql", "sjql");

  @Override
  public String toString() {
    return "external language";
  }

  @Override
  boolean match(ExprNodeBuilder target, ExprLexer lexer) {
    PositionBackup pos = lexer.rememberPosition();
    String name = lexer.matchIdentifier();
    if (name == null)
      return false;
    // Only names whose canonical form is in LANGUAGES are taken; any other name is rewound so the
    // aggregation rule can try it.
    if (!LANGUAGES.contains(ExprExecutorUtil.canonicalName(name))) {
      pos.restorePosition();
      return false;
    }
    ExprNodeBuilder aggregation = new ExprNodeBuilder();
    // The aggregation keeps the name as written, not its canonical form.
    aggregation.makeAggregation(name, lexer.getLastMatchRange());
    if (!lexer.match(LBRACE)) {
      pos.restorePosition();
      return false;
    }
    // The text between the braces is kept unparsed, and the closing brace must still follow it.
    String text = lexer.matchBracedText();
    if (text == null) {
      pos.restorePosition();
      return false;
    }
    ExprNodeBuilder query = new ExprNodeBuilder();
    query.makeExternalExpression(text, lexer.getLastMatchRange());
    if (!lexer.match(RBRACE)) {
      pos.restorePosition();
      return false;
    }
    aggregation.setNested(query);
    target.set(aggregation);
    return true;
  }
}
