package com.almworks.jira.structure.expr.parser;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

/**
 * What the parser could have accepted at the furthest place where the input stopped matching: the
 * fixed tokens (by their main spelling), and whether an identifier or a literal would have done.
 */
public class ExpectedTokens {
  private final int myIndex;
  @NotNull
  private final SortedSet<String> myTokens;
  private final boolean myIdentifierExpected;
  private final boolean myLiteralExpected;

  public ExpectedTokens(int index, @NotNull SortedSet<String> tokens, boolean identifierExpected, boolean literalExpected) {
    myIndex = index;
    myTokens = Collections.unmodifiableSortedSet(new TreeSet<>(tokens));
    myIdentifierExpected = identifierExpected;
    myLiteralExpected = literalExpected;
  }

  /**
   * Index in the expression of the first character that could not be matched (the length of the
   * expression if the input ended too early).
   */
  public int getIndex() {
    return myIndex;
  }

  @NotNull
  public SortedSet<String> getTokens() {
    return myTokens;
  }

  public boolean isIdentifierExpected() {
    return myIdentifierExpected;
  }

  public boolean isLiteralExpected() {
    return myLiteralExpected;
  }

  @Override
  public String toString() {
    return "expected at " + myIndex + ": " + myTokens + (myIdentifierExpected ? " identifier" : "") +
      (myLiteralExpected ? " literal" : "");
  }
}
