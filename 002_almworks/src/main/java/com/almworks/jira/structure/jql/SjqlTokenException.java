/*
 * Checked exception raised when SJQL text cannot be matched to a token. It carries the
 * user-friendly position, the text matched so far and a map from each candidate token to one
 * suggested spelling. Three static factories build it for a premature end of input, an invalid
 * next character and an unmatched token. Each one collapses the trie entries into one spelling per
 * token with pickSpellings and then overlays any prefix matches on top.
 */
package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.collect.MultiMap;
import com.atlassian.jira.util.collect.MultiMaps;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SjqlTokenException extends Exception {
  private final SjqlPosition myPosition;
  private final Map<SjqlBasicToken, String> myCandidates;
  private final String myMatch;

  protected SjqlTokenException(String errorDesc, @NotNull SjqlPosition position,
       @NotNull Map<SjqlBasicToken, String> candidates, @NotNull String match)
  {
    // The match is wrapped in braces so an empty or whitespace-only match is still visible in the
    // message.
    super(String.format("Error: %s\nPosition: %s\nCandidates: %s\nMatch: {%s}", errorDesc, position, candidates, match));
    myPosition = position;
    myCandidates = candidates;
    myMatch = match;
  }

  @NotNull
  public SjqlPosition getPosition() {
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

  public static SjqlTokenException prematureEnd(PositionAwareCharSource source, SjqlPosition firstCharPos,
       Iterator<Trie.Entry<SjqlBasicToken>> candidates, @Nullable Map<SjqlBasicToken, String> prefixMatches)
  {
    String match = source.getRegion(firstCharPos, 0, 1);
    Map<SjqlBasicToken, String> candidatesMap = pickSpellings(candidates, match);
    // Prefix matches are added after the trie spellings, so for a token present in both, the
    // prefix-match spelling replaces the picked one.
    if (prefixMatches != null)
      candidatesMap.putAll(prefixMatches);
    String desc = "end of query where token is expected";
    return new SjqlTokenException(desc, source.getUserFriendlyPosition(), candidatesMap, match);
  }

  public static SjqlTokenException invalidFollow(PositionAwareCharSource source, String match) {
    // The character returned by nextChar is appended so the reported match includes it. With an
    // empty candidate iterator and no prefix matches, the resulting candidate map is empty.
    match += source.nextChar(Predicates.<Character>alwaysFalse());
    return unmatchedToken(source, match, Iterators.<Trie.Entry<SjqlBasicToken>>emptyIterator(), null);
  }

  public static SjqlTokenException unmatchedToken(PositionAwareCharSource source, String match,
       Iterator<Trie.Entry<SjqlBasicToken>> candidates, @Nullable Map<SjqlBasicToken, String> prefixMatches)
  {
    Map<SjqlBasicToken, String> candidatesMap = pickSpellings(candidates, match);
    if (prefixMatches != null)
      candidatesMap.putAll(prefixMatches);
    SjqlPosition position = source.getUserFriendlyPosition();
    String desc = "unmatched token";
    return new SjqlTokenException(desc, position, candidatesMap, match);
  }

  /**
   * Groups trie entries by token, since one token may have several spellings, and then picks one
   * spelling per token with pickSpellingVariant. The match minus its last character is used as the
   * part that was still valid, e.g. match "chil" gives prefix "chi". A null match is treated as
   * "".
   */
  private static Map<SjqlBasicToken, String> pickSpellings(Iterator<Trie.Entry<SjqlBasicToken>> candidates, String match) {
    MultiMap<SjqlBasicToken, String, List<String>> spellingsByToken = MultiMaps.createListMultiMap();
    // The iterator is consumed here, so callers cannot reuse it afterwards.
    for (Trie.Entry<SjqlBasicToken> candidate : Util.iterableOnce(candidates))
      spellingsByToken.putSingle(candidate.getValue(), candidate.getKey());
    Map<SjqlBasicToken, String> pickedSpellings = Maps.newHashMap();
    if (match == null)
      match = "";
    // An empty match stays empty instead of failing on substring(0, -1).
    String validPrefixUsed = match.isEmpty() ? match : match.substring(0, match.length() - 1);
    for (Map.Entry<SjqlBasicToken, List<String>> tokenSpellings : spellingsByToken.entrySet()) {
      SjqlBasicToken token = tokenSpellings.getKey();
      pickedSpellings.put(token, SjqlBasicToken.pickSpellingVariant(validPrefixUsed, token, tokenSpellings.getValue()));
    }
    return pickedSpellings;
  }
}
