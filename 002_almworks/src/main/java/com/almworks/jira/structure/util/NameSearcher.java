/*
 * Searches names for a term as a case-insensitive literal substring. A searcher built from an
 * empty or uncompilable term is invalid, and an invalid searcher matches nothing. wrapMatch splits
 * a name around the first match and inserts a prefix and suffix around it. The wrapMatchHtml
 * variants encode each piece as HTML. la exposes matches so the searcher can be used as a
 * predicate.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameSearcher extends La<String, Boolean> {
  private final Pattern myPattern;

  public NameSearcher(Pattern pattern) {
    myPattern = pattern;
  }

  public NameSearcher(String term) {
    term = StructureUtil.nn(term).trim();
    Pattern pattern;
    try {
      // LITERAL makes regex metacharacters in the term match themselves, and the two case flags
      // make the match ignore case across Unicode.
      pattern = term.length() == 0 ? null : Pattern.compile(term, Pattern.UNICODE_CASE | Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
    } catch (IllegalArgumentException e) {
      pattern = null;
    }
    myPattern = pattern;
  }

  public boolean isValid() { return myPattern != null; }

  public boolean matches(String name) {
    return match0(name) != null;
  }

  public String wrapMatch(String name, String prefix, String suffix, La<String, String> transform) {
    final Matcher m = match0(name);
    // Without a match the whole name goes through transform as one piece.
    if (m == null) return transform.la(name);
    StringBuilder sb = new StringBuilder();
    // Only the first match is wrapped; for term "ab" and name "xAbyab" the result is
    // transform("x") + prefix + transform("Ab") + suffix + transform("yab"). Prefix and suffix are
    // never passed through transform.
    sb.append(transform.apply(name.substring(0, m.start())));
    if (prefix != null && !prefix.isEmpty())
      sb.append(prefix);
    sb.append(transform.apply(name.substring(m.start(), m.end())));
    if (suffix != null && !suffix.isEmpty())
      sb.append(suffix);
    sb.append(transform.apply(name.substring(m.end())));
    return sb.toString();
  }

  public String wrapMatchHtml(String name) {
    return wrapMatch(name, "<span class=\"s-match\">", "</span>", Util.HTML_ENCODE);
  }

  public String wrapMatchHtml(String name, String prefix, String suffix) {
    return wrapMatch(name, prefix, suffix, Util.HTML_ENCODE);
  }

  private Matcher match0(String name) {
    if (name == null || myPattern == null) return null;
    final Matcher m = myPattern.matcher(name);
    // find looks for the term anywhere in the name, not only at the start.
    return m.find() ? m : null;
  }

  @Override
  public Boolean la(String argument) {
    return matches(argument);
  }
}
