package com.almworks.jira.structure.query;

import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.lang.LexerTrie;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The query constraints that the enabled plug-ins declare, by name, as tokens of S-JQL; the trie is rebuilt when the
 * extension service's constraints change.
 */
public class StructureQueryConstraintRegistry {
  private final ExtensionService myExtensionService;
  /**
   * Volatile so another thread reading it sees a fully built snapshot; every Snapshot field is
   * final.
   */
  private volatile Snapshot mySnapshot;

  public StructureQueryConstraintRegistry(ExtensionService extensionService) {
    myExtensionService = extensionService;
  }

  @NotNull
  public LexerTrie<SjqlConstraintToken> getTrie() {
    return snapshot().trie;
  }

  /**
   * The constraint whose token has this name (any of its spellings), or null
   */
  @Nullable
  public StructureQueryConstraint getConstraint(String name) {
    LexerTrie.MatchingIterator<SjqlConstraintToken> mi = getTrie().match(name);
    // Only a complete spelling counts, not a prefix.
    return mi.matches() ? mi.getValue().getConstraint() : null;
  }

  private Snapshot snapshot() {
    ExtensionService.StructureQueryConstraints constraints = myExtensionService.getStructureQueryConstraints();
    Snapshot snapshot = mySnapshot;
    // Compared by identity: any new constraints object from the extension service triggers a
    // rebuild. Threads racing here may each build a snapshot, and the last one written stays.
    if (snapshot == null || snapshot.source != constraints) {
      snapshot = new Snapshot(constraints);
      mySnapshot = snapshot;
    }
    return snapshot;
  }

  private static class Snapshot {
    final ExtensionService.StructureQueryConstraints source;
    final LexerTrie<SjqlConstraintToken> trie = LexerTrie.create();

    Snapshot(ExtensionService.StructureQueryConstraints constraints) {
      source = constraints;
      for (Map.Entry<String, StructureQueryConstraint> e : constraints.getConstraintsByName().entrySet()) {
        // The token constructor enters the token into this trie; nothing else keeps a reference to
        // it.
        new SjqlConstraintToken(trie, e.getKey(), e.getValue());
      }
    }
  }
}
