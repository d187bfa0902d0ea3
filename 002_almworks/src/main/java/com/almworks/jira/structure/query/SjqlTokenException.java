/*
 * Describes a lexing failure through four parts: a description, the user-facing position, the
 * candidate tokens with the spelling to suggest for each, and the matched text. All four are also
 * packed into the exception message. Static factories build the candidates from trie entries
 * through pickSpellings plus any prefix matches. mergeWith combines the candidates of two errors
 * when two token sets fail at the same place.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.jira.util.collect.MultiMap;
import com.atlassian.jira.util.collect.MultiMaps;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SjqlTokenException extends Exception {
  /**
   * Descriptions should have the following layout
   * "unmatched %s", where %s is a word or a phrase in lowercase to describe the error;
   * "end of query where %s is expected", as above
   */
  private final String myErrorDesc;
  private final SourcePosition myPosition;
  /**
   * Maps each candidate token to the single spelling offered for it.
   */
  private final Map<SjqlBasicToken, String> myCandidates;
  private final String myMatch;

  protected SjqlTokenException(String errorDesc, @NotNull SourcePosition position,
    @NotNull Map<SjqlBasicToken, String> candidates, @NotNull String match)
  {
    super(String.format("Error: %s\nPosition: %s\nCandidates: %s\nMatch: {%s}", errorDesc, position, candidates, match));
    myErrorDesc = errorDesc;
    myPosition = position;
    myCandidates = candidates;
    myMatch = match;
  }

  @NotNull public SourcePosition getPosition() {
    return myPosition;
  }

  @NotNull
  public Map<SjqlBasicToken, String> getCandidates() {
    return myCandidates;
  }

  @NotNull
  public String getMatch() {
    return myMatch;
  }

  public static <T extends SjqlBasicToken> SjqlTokenException prematureEnd(PositionAwareCharSource source,
      SourcePosition firstCharPos, Iterator<LexerTrie.Entry<T>> candidates, @Nullable Map<T, String> prefixMatches)
  {
    // Prefix matches are added after the picked spellings, so for a token present in both, the
    // prefix-match spelling replaces the picked one.
    final String match = source.getRegion(firstCharPos, 0, 1);
    final Map<SjqlBasicToken, String> candidatesMap = pickSpellings(candidates, match);
    if (prefixMatches != null) {
      candidatesMap.putAll(prefixMatches);
    }
    final String desc = "end of query where token is expected";
    return new SjqlTokenException(desc, source.getUserFriendlyPosition(), candidatesMap, match);
  }

  /**
   * Used when a valid issue key or ID runs into a letter or digit. The next character is read
   * without skipping and appended, so 'ABC-12' followed by 'x' reports 'ABC-12x', with no
   * candidates. Callers reach this only after checking that a character follows.
   */
  public static SjqlTokenException invalidFollow(PositionAwareCharSource source, String match) {
    match = match + source.nextChar(Predicates.alwaysFalse());
    Iterator<LexerTrie.Entry<SjqlBasicToken>> noCandidates = Collections.emptyIterator();
    return unmatchedToken(source, match, noCandidates, null);
  }

  public static <T extends SjqlBasicToken> SjqlTokenException unmatchedToken(PositionAwareCharSource source,
    String match, Iterator<LexerTrie.Entry<T>> candidates, @Nullable Map<T, String> prefixMatches)
  {
    final Map<SjqlBasicToken, String> candidatesMap = pickSpellings(candidates, match);
    if (prefixMatches != null) {
      candidatesMap.putAll(prefixMatches);
    }
    SourcePosition position = source.getUserFriendlyPosition();
    final String desc = "unmatched token";
    return new SjqlTokenException(desc, position,
      candidatesMap, match);
  }

  /**
   * Groups every trie entry's spelling under its token, then asks pickSpellingVariant for one
   * spelling per token. It passes the match minus its last character, the one that failed: 'ordr'
   * gives 'ord'. A null match counts as empty, and the iterator is consumed.
   */
  private static <T extends SjqlBasicToken>
  Map<SjqlBasicToken, String> pickSpellings(Iterator<LexerTrie.Entry<T>> candidates, String match) {
    final MultiMap<SjqlBasicToken, String, List<String>> spellingsByToken = MultiMaps.createListMultiMap();
    for (LexerTrie.Entry<T> candidate : Util.iterableOnce(candidates)) {
      spellingsByToken.putSingle(candidate.getValue(), candidate.getKey());
    }
    final Map<SjqlBasicToken, String> pickedSpellings = Maps.newHashMap();
    if (match == null) {
      match = "";
    }
    final String validPrefixUsed = match.isEmpty() ? match : match.substring(0, match.length() - 1);
    for (Map.Entry<SjqlBasicToken, List<String>> tokenSpellings : spellingsByToken.entrySet()) {
      SjqlBasicToken token = tokenSpellings.getKey();
      pickedSpellings.put(token, SjqlBasicToken.pickSpellingVariant(validPrefixUsed, token, tokenSpellings.getValue()));
    }
    return pickedSpellings;
  }

  /**
   * Keeps this error's description, position and match and adds the other error's candidates; the
   * lexer uses this when two tries fail at the same index.
   */
  public SjqlTokenException mergeWith(SjqlTokenException e) {
    Map<SjqlBasicToken, String> mergedCandidates = MapBuilder.newBuilder(myCandidates).addAll(e.getCandidates()).toMap();
    return new SjqlTokenException(myErrorDesc, myPosition, mergedCandidates, myMatch);
  }
}
