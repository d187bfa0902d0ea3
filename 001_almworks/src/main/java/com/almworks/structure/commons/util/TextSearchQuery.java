package com.almworks.structure.commons.util;

import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text typed to find items: issues are searched by the host's text search (and by key, when the text is an
 * issue key); other items match when their key is the text, or when their summary contains every word of it
 * (case-insensitive in the user's locale).
 */
public class TextSearchQuery {
  private final String myText;
  private final Locale myLocale;
  private final List<String> myWords = new ArrayList<>();

  private TextSearchQuery(@NotNull String text, @NotNull Locale locale) {
    myText = text;
    myLocale = locale;
    for (String word : text.toLowerCase(locale).split("\\s+")) {
      if (!word.isEmpty()) {
        myWords.add(word);
      }
    }
  }

  /** The query of the text, null when there is no text. */
  @Nullable
  public static TextSearchQuery build(@Nullable String text, @Nullable Locale locale) {
    String trimmed = StringUtils.trimToNull(text);
    // Null, empty or whitespace-only text gives no query, and a null locale means the JVM default.
    return trimmed == null ? null : new TextSearchQuery(trimmed, locale == null ? Locale.getDefault() : locale);
  }

  /** The host query for issues: the text search, or the issue key. */
  @NotNull
  public Query getQuery() {
    Clause text = new TerminalClauseImpl("text", Operator.LIKE, new SingleValueOperand(myText));
    // The text is upper-cased in Locale.ROOT only to test the key shape, so "abc-12" is recognised
    // regardless of the user's locale. The clause still uses the text as typed.
    if (JiraKeyUtils.validIssueKey(myText.toUpperCase(Locale.ROOT))) {
      return new QueryImpl(new OrClause(new TerminalClauseImpl("issuekey", Operator.EQUALS, new SingleValueOperand(myText)), text));
    }
    return new QueryImpl(text);
  }

  /** Whether the value matches: a key when it is the text, other text when it contains every word. */
  public boolean matches(@Nullable String value, boolean key) {
    if (value == null) {
      return false;
    }
    if (key) {
      // Keys compare exactly, ignoring case but not the locale: "ABC-1" matches "abc-1", but
      // "ABC-10" does not.
      return value.equalsIgnoreCase(myText);
    }
    String lower = value.toLowerCase(myLocale);
    // Words match in any order and inside longer words. Example: "bar fo" matches "Foo Bar".
    for (String word : myWords) {
      if (!lower.contains(word)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return myText;
  }
}
