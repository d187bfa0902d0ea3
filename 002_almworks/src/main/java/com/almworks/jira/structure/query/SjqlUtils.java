/*
 * Lookup helpers for LexerTrie. get returns Option.some only when the trie reports a match, while
 * isSjqlKeyword is true whenever matching the standard token trie did not fail.
 */
package com.almworks.jira.structure.query;

import com.almworks.jira.structure.util.lang.LexerTrie;
import com.atlassian.fugue.Option;

public class SjqlUtils {
  public static <V> Option<V> get(LexerTrie<V> trie, String key) {
    LexerTrie.MatchingIterator<V> mi = trie.match(key);
    return mi.matches() ? Option.some(mi.getValue()) : Option.none();
  }

  public static boolean isSjqlKeyword(String name) {
    return !SjqlBasicToken.STANDARD_TOKEN_TRIE.match(name).matchFailed();
  }
}
