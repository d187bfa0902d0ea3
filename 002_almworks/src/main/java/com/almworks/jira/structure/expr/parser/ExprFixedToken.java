package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.util.lang.FixedToken;
import com.almworks.jira.structure.util.lang.LexerTrie;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keywords and operators of the expression language. An operator token names the function that
 * the parser calls for it (e.g. "a + b" becomes sum(a, b)); keywords match case-insensitively.
 */
enum ExprFixedToken implements FixedToken {
  LPAREN(null, "("),
  RPAREN(null, ")"),
  LBRACE(null, "{"),
  RBRACE(null, "}"),
  COMMA(null, ","),
  SEMICOLON(null, ";"),
  DOT(null, "."),
  HASH(null, "#"),
  COLON(null, ":"),
  ARROW(null, "->"),

  EQ("eq", "="),
  NE("ne", "!=", "<>"),
  LT("lt", "<"),
  LE("le", "<="),
  GT("gt", ">"),
  GE("ge", ">="),

  PLUS("sum", "+"),
  MINUS("minus", "-"),
  MULTIPLY("mul", "*"),
  DIVIDE("div", "/"),
  CONCAT("concat", "concat"),
  AND("and", "and", "&&"),
  OR("or", "or", "||"),
  NOT("not", "not", "!"),

  WITH(null, "with"),
  IF("if", "if"),
  ELSE(null, "else"),
  UNDEFINED(null, "undefined");

  static final LexerTrie<ExprFixedToken> ALL_TOKENS = LexerTrie.create();

  static {
    for (ExprFixedToken token : values())
      for (String representation : token.myRepresentations)
        ALL_TOKENS.put(representation, token);
  }

  @Nullable
  private final String myFunctionName;
  @NotNull
  private final String[] myRepresentations;

  ExprFixedToken(@Nullable String functionName, @NotNull String... representations) {
    myFunctionName = functionName;
    myRepresentations = representations;
  }

  /**
   * The function an operator stands for; null for punctuation and keywords that are no operators.
   */
  @Nullable
  String getFunctionName() {
    return myFunctionName;
  }

  /**
   * The main spelling, as shown in the list of expected tokens.
   */
  @NotNull
  String getRepresentation() {
    return myRepresentations[0];
  }

  /**
   * A word token cannot be an identifier.
   */
  boolean isWord() {
    return Character.isLetter(myRepresentations[0].charAt(0));
  }

  @Override
  public String toString() {
    return getRepresentation();
  }
}
