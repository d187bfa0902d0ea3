package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.util.lang.LexerTrie;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * The token of a query constraint's name: its spelling goes into the constraints' trie.
 */
public class SjqlConstraintToken extends SjqlBasicToken {
  private final StructureQueryConstraint myConstraint;

  public SjqlConstraintToken(LexerTrie<SjqlConstraintToken> trie, @NotNull String name, @NotNull StructureQueryConstraint constraint) {
    // The name is the only spelling and, canonicalized, the canonical name. A name with
    // underscores is also entered in camel case. It goes into the given trie, not the standard
    // one.
    super(trie, Collections.singletonList(name));
    myConstraint = constraint;
  }

  @NotNull
  public StructureQueryConstraint getConstraint() {
    return myConstraint;
  }
}
