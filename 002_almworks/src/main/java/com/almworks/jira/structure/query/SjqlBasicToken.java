package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.lang.FixedToken;
import com.almworks.jira.structure.util.lang.LexerTrie;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Query keyword token; each instance registers all its spellings in a trie (the standard tokens in the shared one),
 * and field order matters because the trie must exist before any token.
 */
public class SjqlBasicToken implements Comparable<SjqlBasicToken>, FixedToken {
  /**
   * Must stay the first static field: every token constructor below registers its spellings here
   * while the class initializes.
   */
  public static final LexerTrie<SjqlBasicToken> STANDARD_TOKEN_TRIE = LexerTrie.create();
  public static final SjqlBasicToken OR = new SjqlBasicToken("or", "||", "|");
  public static final SjqlBasicToken AND = new SjqlBasicToken("and", "&&", "&");
  public static final SjqlBasicToken NOT = new SjqlBasicToken("not", "!");
  public static final SjqlBasicToken LPAREN = new SjqlBasicToken("(");
  public static final SjqlBasicToken RPAREN = new SjqlBasicToken(")");
  public static final SjqlBasicToken LBRACKET = new SjqlBasicToken("[");
  public static final SjqlBasicToken RBRACKET = new SjqlBasicToken("]");
  public static final SjqlBasicToken COMMA = new SjqlBasicToken(",");
  public static final SjqlBasicToken IN = new SjqlBasicToken("in");
  public static final SjqlBasicToken IS = new SjqlBasicToken("is");
  public static final SjqlBasicToken EQ = new SjqlBasicToken("=");
  /**
   * Shares the prefix "!" with NOT; both spellings live in the same trie.
   */
  public static final SjqlBasicToken NOT_EQ = new SjqlBasicToken("!=");
  public static final SjqlBasicToken OF = new SjqlBasicToken("of");
  /**
   * These lists must be declared before the tokens built from them, or the static initializer
   * would see nulls.
   */
  private static final List<String> child_representations = Lists.newArrayList("child",
    "children", "sub_issue", "sub_issues");
  private static final List<String> descendant_representations = Lists.newArrayList("descendant",
    "descendants");
  private static final List<String> parent_representations = Lists.newArrayList("parent",
    "parents");
  private static final List<String> ancestor_representations = Lists.newArrayList("ancestor",
    "ancestors");
  private static final List<String> root_representations = Lists.newArrayList("root",
    "roots");
  private static final List<String> leaf_representations = Lists.newArrayList("leaf",
    "leaves");
  private static final List<String> preceding_sibling_representations = Lists.newArrayList(
    "preceding_sibling",
    "prev_sibling",
    "previous_sibling",
    "preceding_siblings",
    "prev_siblings",
    "previous_siblings"
  );
  private static final List<String> following_sibling_representations = Lists.newArrayList(
    "following_sibling",
    "next_sibling",
    "following_siblings",
    "next_siblings"
  );
  private static final List<String> sibling_representations = Lists.newArrayList("sibling",
    "siblings");
  /**
   * The first spelling of each list becomes the canonical name, so "issue" and "child" name ISSUE
   * and CHILD.
   */
  public static final SjqlBasicToken ISSUE = new SjqlBasicToken("issue", "issues");
  public static final SjqlBasicToken CHILD = new SjqlBasicToken(child_representations);
  public static final SjqlBasicToken PARENT = new SjqlBasicToken(parent_representations);
  public static final SjqlBasicToken DESCENDANT = new SjqlBasicToken(descendant_representations);
  public static final SjqlBasicToken ANCESTOR = new SjqlBasicToken(ancestor_representations);
  /**
   * The combined tokens get spellings such as issue_or_child, whose canonical name is
   * issueOrChild.
   */
  public static final SjqlBasicToken ISSUE_OR_CHILD = new SjqlBasicToken(issueOr(child_representations));
  public static final SjqlBasicToken ISSUE_OR_PARENT = new SjqlBasicToken(issueOr(parent_representations));
  public static final SjqlBasicToken ISSUE_OR_DESCENDANT = new SjqlBasicToken(issueOr(descendant_representations));
  public static final SjqlBasicToken ISSUE_OR_ANCESTOR = new SjqlBasicToken(issueOr(ancestor_representations));
  public static final SjqlBasicToken LEAF = new SjqlBasicToken(leaf_representations);
  public static final SjqlBasicToken ROOT = new SjqlBasicToken(root_representations);
  public static final SjqlBasicToken PRECEDING_SIBLING = new SjqlBasicToken(preceding_sibling_representations);
  public static final SjqlBasicToken FOLLOWING_SIBLING = new SjqlBasicToken(following_sibling_representations);
  public static final SjqlBasicToken SIBLING = new SjqlBasicToken(sibling_representations);
  public static final SjqlBasicToken ISSUE_OR_PRECEDING_SIBLING = new SjqlBasicToken(issueOr(preceding_sibling_representations));
  public static final SjqlBasicToken ISSUE_OR_FOLLOWING_SIBLING = new SjqlBasicToken(issueOr(following_sibling_representations));
  public static final SjqlBasicToken ISSUE_OR_SIBLING = new SjqlBasicToken(issueOr(sibling_representations));
  /**
   * "null" is a second spelling of EMPTY, not a separate token.
   */
  public static final SjqlBasicToken EMPTY = new SjqlBasicToken("empty", "null");
  public static final SjqlBasicToken SELF = new SjqlBasicToken("self");
  public static final SjqlBasicToken SELF_OR_CHILD = new SjqlBasicToken(selfOr(child_representations));
  public static final SjqlBasicToken SELF_OR_PARENT = new SjqlBasicToken(selfOr(parent_representations));
  public static final SjqlBasicToken SELF_OR_DESCENDANT = new SjqlBasicToken(selfOr(descendant_representations));
  public static final SjqlBasicToken SELF_OR_ANCESTOR = new SjqlBasicToken(selfOr(ancestor_representations));
  public static final SjqlBasicToken SELF_OR_PRECEDING_SIBLING = new SjqlBasicToken(selfOr(preceding_sibling_representations));
  public static final SjqlBasicToken SELF_OR_FOLLOWING_SIBLING = new SjqlBasicToken(selfOr(following_sibling_representations));
  public static final SjqlBasicToken SELF_OR_SIBLING = new SjqlBasicToken(selfOr(sibling_representations));

  /**
   * For "child" yields issue_or_child, issues_or_child, child_or_issue and child_or_issues.
   */
  private static Iterable<String> issueOr(Iterable<String> representations) {
    // Groups are concatenated in this order and each keeps the list order, so the first element,
    // and with it the canonical name, comes from "issue_or_" plus the first spelling.
    return Iterables.concat(
      Iterables.transform(representations, surround("issue_or_", "")),
      Iterables.transform(representations, surround("issues_or_", "")),
      Iterables.transform(representations, surround("", "_or_issue")),
      Iterables.transform(representations, surround("", "_or_issues"))
    );
  }

  /**
   * For "child" yields self_or_child and child_or_self.
   */
  private static Iterable<String> selfOr(Iterable<String> representations) {
    // The "self_or_" group comes first, so the canonical name is, for example, selfOrChild.
    return Iterables.concat(
      Iterables.transform(representations, surround("self_or_", "")),
      Iterables.transform(representations, surround("", "_or_self"))
    );
  }

  private static Function<String, String> surround(@NotNull final String prefix,
    @NotNull final String suffix)
  {
    return new Function<String, String>() {
      @Override
      public String apply(@Nullable String r) {
        return prefix + r + suffix;
      }
    };
  }

  /**
   * Built after all tokens are created so the set holds every one of them.
   */
  public static final SortedSet<SjqlBasicToken> ALL_TOKENS = Util.treeSet(STANDARD_TOKEN_TRIE);
  private final String myCanonicalRepresentation;

  private SjqlBasicToken(String... representations) {
    this(Arrays.asList(representations));
  }

  private SjqlBasicToken(Iterable<String> representations) {
    this(STANDARD_TOKEN_TRIE, representations);
  }

  /** A token whose spellings go into the given trie (tokens of constraints have their own). */
  protected <T extends SjqlBasicToken> SjqlBasicToken(LexerTrie<T> trie, Iterable<String> representations) {
    // The first representation, canonicalized, is the canonical name used for ordering and
    // display.
    myCanonicalRepresentation = canonicalize(representations.iterator().next());
    // An empty spelling list already fails on next() above; every token needs at least one
    // spelling.
    for (String representation : representations) {
      addRepresentation(trie, representation);
      // Underscored spellings are also accepted in camel case, for example prev_sibling as
      // prevSibling.
      if (representation.contains("_"))
        addRepresentation(trie, canonicalize(representation));
    }
  }

  @SuppressWarnings("unchecked")
  private <T extends SjqlBasicToken> void addRepresentation(LexerTrie<T> trie, String representation) {
    // put returns the entry it replaced, or null if the spelling was new.
    LexerTrie.Entry<T> prev = trie.put(representation, (T) this);
    // A spelling may be registered twice only by the same token.
    assert prev == null || prev.getValue() == this : prev + " " + this;
  }

  /**
   * Lower-cases and turns each inner underscore plus the next letter into that letter upper-cased:
   * "preceding_sibling" gives "precedingSibling". A leading or trailing underscore is kept.
   */
  private static String canonicalize(String rep) {
    // Locale.ROOT keeps the result independent of the default locale; a Turkish locale, for
    // example, would change the letter i.
    rep = rep.toLowerCase(Locale.ROOT);
    int underscore = rep.indexOf("_");
    // Example: "prev_sibling" gives "prevSibling". Because of the bounds, "_x" and "x_" come back
    // unchanged, and the loop stops at the first trailing underscore.
    while (underscore > 0 && underscore < rep.length() - 1) {
      rep = rep.substring(0, underscore) + Character.toUpperCase(rep.charAt(underscore + 1)) +
        rep.substring(underscore + 2);
      // The underscore was removed and the string shifted left, so the search resumes at the same
      // index. "a__b" therefore becomes "a_b" and then "aB".
      underscore = rep.indexOf("_", underscore);
    }
    return rep;
  }

  /**
   * Whether the name is a standard token or the beginning of one; such a name cannot be given to a query constraint.
   */
  public static boolean isSjqlKeyword(String name) {
    // A prefix also counts here: "chi" is rejected because it begins "child".
    return !STANDARD_TOKEN_TRIE.match(name).matchFailed();
  }

  public String getCanonicalRepresentation() {
    return myCanonicalRepresentation;
  }

  @Override
  public int compareTo(SjqlBasicToken o) {
    // Ordering uses only the canonical name, so two tokens with the same canonical name count as
    // equal in a sorted set.
    return myCanonicalRepresentation.compareTo(o.getCanonicalRepresentation());
  }

  public static final La<SjqlBasicToken, String> CANONICAL_REPRESENTATION = new La<SjqlBasicToken, String>() {
    @Override
    public String la(@Nullable SjqlBasicToken token) {
      // A null token maps to null.
      return token == null ? null : token.getCanonicalRepresentation();
    }
  };

  @Override
  public String toString() {
    return myCanonicalRepresentation;
  }

  /**
   * Picks a spelling variant of the token and adjusts its case to the prefix the user has typed:
   * an all upper case prefix gives an upper case variant, a capitalized prefix gives a capitalized variant.
   */
  public static String pickSpellingVariant(String usedPrefix, SjqlBasicToken token, Iterable<String> variants) {
    boolean allUpper = false;
    boolean firstCapitalized = false;
    // An empty prefix leaves both flags false, so the chosen variant comes back unchanged.
    if (!usedPrefix.isEmpty()) {
      // A single-letter prefix never counts as all upper case; non-letters do not affect either
      // flag.
      if (usedPrefix.length() > 1)
        allUpper = true; // set to false if mixed case
      // Examples: "CH" sets both flags; "Ch" sets only firstCapitalized; "c" sets neither.
      firstCapitalized = true; // set to false if first character is lowercase
      boolean first = true;
      for (char c : usedPrefix.toCharArray()) {
        if (Character.isLetter(c)) {
          boolean upper = Character.isUpperCase(c);
          allUpper &= upper;
          // Only the first character can clear firstCapitalized, and only when it is a lower-case
          // letter.
          firstCapitalized &= !first || upper;
        }
        // Cleared after any character, so a leading digit or symbol leaves firstCapitalized set.
        first = false;
      }
    }
    // find a version to apply transforms to
    String variant = pickVariant(token, variants, allUpper);
    // apply transforms
    return transformCase(variant, allUpper, firstCapitalized);
  }

  /**
   * Throws if variants is empty, since the first element is required as a fallback.
   */
  private static String pickVariant(SjqlBasicToken token, Iterable<String> variants, boolean allUpper) {
    // put the canonical form first if it is among the variants
    String canonicalVariant = token.getCanonicalRepresentation();
    // The canonical form is prepended, so it may appear twice; that changes only the order in
    // which variants are tried.
    if (Iterables.any(variants, Predicates.equalTo(canonicalVariant)))
      variants = Iterables.concat(Collections.singleton(canonicalVariant), variants);
    // fallback: the first variant
    String first = Iterables.get(variants, 0);
    // all upper case prefers a variant with underscores, otherwise one without
    Predicate<CharSequence> allowUnderscores = Predicates.containsPattern("_");
    if (!allUpper)
      allowUnderscores = Predicates.not(allowUnderscores);
    // Example: for ["prev_sibling", "prevSibling"] a lower-case prefix gets "prevSibling" and an
    // all upper case prefix gets "prev_sibling", which then becomes "PREV_SIBLING". With no
    // variant of the wanted kind, the first one is used.
    return Iterables.tryFind(variants, allowUnderscores).or(first);
  }

  private static String transformCase(String variant, boolean allUpper, boolean firstCapitalized) {
    if (allUpper)
      return variant.toUpperCase(Locale.ROOT);
    else if (firstCapitalized)
      return Character.toUpperCase(variant.charAt(0)) + variant.substring(1);
    else
      return variant;
  }
}
