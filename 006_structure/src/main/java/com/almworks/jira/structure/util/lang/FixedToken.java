package com.almworks.jira.structure.util.lang;

/**
 * A token of fixed spelling (keyword or operator) that a lexer matches through its {@link LexerTrie}.
 */
public interface FixedToken {
}
