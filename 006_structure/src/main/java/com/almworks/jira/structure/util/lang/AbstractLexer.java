package com.almworks.jira.structure.util.lang;

import com.almworks.structure.commons.util.IntRange;
import com.google.common.base.Predicate;

import io.atlassian.fugue.Either;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractLexer<F extends FixedToken, E> {
  protected static final Predicate<Character> SKIP_WS = input -> input != null && Character.isWhitespace(input);
  private static final int VALID_TOKEN_END = 1;
  private static final int VALID_TOKEN_PREFIX = 2;
  private static final int INVALID_TOKEN_PREFIX = 3;
  protected final PositionAwareCharSource mySource;
  private IntRange myLastMatchRange;

  public AbstractLexer(PositionAwareCharSource source) {
    mySource = source;
  }

  private static boolean isWordCharacter(char c) {
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_';
  }

  protected void clearMatch() {
    myLastMatchRange = null;
  }

  protected void setMatch(SourcePosition beforeMatch) {
    // Default offsets 1 and 1 exclude the character at beforeMatch and include the current one,
    // e.g. index 4 before and 7 now gives range 5..8.
    setMatch(beforeMatch, 1, 1);
  }

  protected void setMatch(SourcePosition beforeMatch, int startOffset, int endOffset) {
    int slen = mySource.getSource().length();
    // startOffset and endOffset shift the bounds relative to the position before the match and the
    // current index; both are clamped to the source length so substring never runs past the end.
    int from = Math.min(slen, beforeMatch.index() + startOffset);
    int to = Math.min(slen, mySource.getIdx() + endOffset);
    myLastMatchRange = new IntRange(from, to);
  }

  @Nullable
  public String getLastMatch() {
    return myLastMatchRange == null
      ? null
      : mySource.getSource().substring(myLastMatchRange.getFrom(), myLastMatchRange.getTo());
  }

  @Nullable
  public IntRange getLastMatchRange() {
    return myLastMatchRange;
  }

  /**
   * Matches a single symbol to {@code allTokens} always beginning from maximum token length.
   *
   * @param allTokens allowed tokens
   * @return one of following:
   * <ul>
   * <li>left with error: if there is a non-empty token that could not be identified</li>
   * <li>right with first found token: if the match was successful</li>
   * <li>null: if there are no more tokens. However, if the right token is required by the user, then anyway an
   * error should be presented.
   * </ul>
   */
  @Nullable(value = "source contains only whitespace")
  protected <T extends F> Either<E, T> nextBasicToken(LexerTrie<T> allTokens) {
    clearMatch();
    LexerTrie.MatchingIterator<T> mi = allTokens.startMatch();
    Map<T, String> prefixMatches = null;
    SourcePosition firstCharPos = null;
    while (mi.hasNext()) {
      // Whitespace is skipped only before the first character of a token; once a token has
      // started, every character counts, so "a b" never matches "ab".
      Character c = mySource.nextChar(firstCharPos == null ? SKIP_WS : PositionAwareCharSource.SKIP_NOTHING);
      if (c == null)
        return firstCharPos == null ? null : Either.left(errorPrematureEnd(mi, prefixMatches, firstCharPos));
      if (firstCharPos == null)
        firstCharPos = mySource.getPosition();
      mi.next(c);
      if (mi.matchFailed())
        break;
      if (mi.matches()) {
        int endCase = tokenEndCase(mi, c);
        if (endCase == VALID_TOKEN_END) {
          // Offset 0 here because firstCharPos already points at the first token character, not
          // before it.
          setMatch(firstCharPos, 0, 1);
          return Either.right(mi.getValue());
        } else {
          // Prefix matches are kept so the error can mention complete tokens that were passed over
          // for a longer one.
          if (prefixMatches == null)
            prefixMatches = new HashMap<>(2);
          prefixMatches.put(mi.getValue(), mi.getKey());
          // When a word-like token is directly followed by another word character, it is treated
          // as a prefix only; if the trie has nothing further, one character is consumed so the
          // unmatched region includes it.
          if (endCase == INVALID_TOKEN_PREFIX) {
            // mi is exhausted, so the iterator.hasNext == false, so the loop will break anyway
            if (!mi.hasNext())
              mySource.nextChar(PositionAwareCharSource.SKIP_NOTHING);
          }
        }
      }
    }
    // Reached only when the trie itself has nothing to match, since otherwise the loop reads at
    // least one character.
    if (firstCharPos == null)
      return Either.left(errorUnmatchedToken("", Collections.emptyIterator(), null));

    String unmatchedToken = mySource.getRegion(firstCharPos, 0, 1);
    Iterator<LexerTrie.Entry<T>> candidates = mi.candidateEntries();
    // When error is caused by the plain target token mismatch, do not count it in the suggestions.
    // E.g. candidates = [AND, OR, ON, EMPTY]; input = 'a' -> doesn't make a sense to say "Did you mean a?"
    // input = 'ORD' -> error, suggestions = [ORDER]; input = 'NO' -> error, suggestions = [NOT]
    if (mi.matches() && candidates != null && candidates.hasNext())
      candidates.next(); // skip first match (i.e. token abc matches "abc?" token prefix)

    return Either.left(errorUnmatchedToken(unmatchedToken, candidates, prefixMatches));
  }

  protected abstract <T extends F> E errorPrematureEnd(
    LexerTrie.MatchingIterator<T> mi, Map<T, String> prefixMatches, SourcePosition firstCharPos);

  protected abstract <T extends F> E errorUnmatchedToken(
    String input, Iterator<LexerTrie.Entry<T>> probableTokens, Map<T, String> prefixesUsage);

  /**
   * Identify whether the token has successfully match or not.
   * Check for the token match should be done on the basis of the next symbol.
   *
   * @return one of following
   * <ul>
   *   <li>1 if the operator is successfully matched</li>
   *   <li>2 if the operator is just a prefix of some other one</li>
   *   <li>3 if the operator is matched, but the next symbol heavily suggests that there is no token match</li>
   * </ul>
   */
  private int tokenEndCase(LexerTrie.MatchingIterator<?> mi, char current) {
    // Returns VALID_TOKEN_END (1), VALID_TOKEN_PREFIX (2) or INVALID_TOKEN_PREFIX (3). Symbol
    // tokens end without separating whitespace ("a=b"), but a word followed by a word character
    // ("ORD" within "ORDER") does not.
    Character lookahead = mySource.lookAhead();
    if (lookahead == null || Character.isWhitespace(lookahead))
      return VALID_TOKEN_END;
    // A longer token may still follow, so the shorter match is not accepted yet and matching
    // continues greedily.
    if (mi.hasNext(lookahead))
      return VALID_TOKEN_PREFIX;
    return isWordCharacter(current) && isWordCharacter(lookahead)
      ? INVALID_TOKEN_PREFIX
      : VALID_TOKEN_END;
  }

  /**
   * Matches a single symbol to {@code expectedToken} always beginning from maximum token length.
   * If the match was successful, {@code mySource} is moved to the next position.
   * If it was not, then we reset our {@code mySource} to the first position before the method invocation.
   *
   * @param expectedToken allowed tokens
   * @return true, if the input argument has started with one of {@code expectedToken} tokens.
   */
  public boolean matchOrBacktrack(Collection<F> expectedToken) {
    return matchOrBacktrackReturnToken(expectedToken) != null;
  }

  /**
   * Matches a single symbol to {@code expectedToken} always beginning from maximum token length.
   * If the match was successful, {@code mySource} is moved to the next position.
   * If it was not, then we reset our {@code mySource} to the first position before the method invocation.
   *
   * @param expectedToken allowed tokens
   * @return the matched token if the input has started with one of {@code expectedToken} tokens, otherwise null.
   */
  public F matchOrBacktrackReturnToken(Collection<F> expectedToken) {
    clearMatch();
    SourcePosition pos = mySource.getPosition();
    final Either<E, F> t = nextBasicToken(getAllTokens());
    // Any failure restores the position and clears the match, so a rejected attempt leaves no
    // trace on the lexer state.
    if (t == null || t.isLeft() || !expectedToken.contains(t.right().get())) {
      mySource.setPosition(pos);
      clearMatch();
      return null;
    } else {
      return t.right().get();
    }
  }

  protected abstract LexerTrie<F> getAllTokens();

  public SourcePosition getPosition() {
    return mySource.getPosition();
  }

  public PositionBackup rememberPosition() {
    return new PositionBackup(mySource, mySource.getPosition());
  }
}
