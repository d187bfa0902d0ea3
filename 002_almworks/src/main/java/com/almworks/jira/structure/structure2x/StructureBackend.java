package com.almworks.jira.structure.structure2x;

import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntryVisitor;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What the 2.x database holds, as the 2.x backup reads it: structures with their forests, properties, synchronizers,
 * history, favorites, views and their associations, perspectives ({@link JDBCStructureBackend} reads them over JDBC).
 */
public interface StructureBackend {
  void cancel();
  boolean isSchema28Present();
  List<FullStructureData> loadStructures();
  /**
   * Null when no forest is stored for the structure.
   */
  @Nullable StoredForest2x loadForest(Long structure);
  Map<String, String> getProperties();
  Map<String, String> getLargeProperties();
  String getProperty(String key);
  String getLargeProperty(String key);
  Map<Long, SynchronizerDefinition> loadSynchronizers();
  /**
   * With descending set, entries reach the visitor highest version first; a false from the visitor
   * ends the query.
   */
  void queryVersions(long structure, int minVersion, int maxVersion, boolean descending, Structure2xHistoryEntryVisitor visitor);
  void readAllFavorites(FavoriteReadCallback callback);
  List<StructureViewBean.Builder> loadViews();
  Map<Long, String> loadAssociationMapEncoded();
  List<S2xPerspectiveBean> loadAllPerspectives();
  void clearDatabase();

  /** A stored structure with its forest (null when none is stored). */
  class FullStructureData {
    public final StructureBean structure;
    /**
     * Null when the structure has no stored forest; readers must check before use.
     */
    public final StoredForest2x forest;

    public FullStructureData(StructureBean structure, StoredForest2x forest) {
      this.structure = structure;
      this.forest = forest;
    }
  }

  /** A stored perspective: its id, its structure and its spec (the perspective's settings as the page wrote them). */
  class S2xPerspectiveBean {
    private final long myId;
    private final long myStructureId;
    private final String mySpec;

    public S2xPerspectiveBean(long id, long structureId, String spec) {
      myId = id;
      myStructureId = structureId;
      mySpec = spec;
    }

    public long getId() {
      return myId;
    }

    public long getStructureId() {
      return myStructureId;
    }

    public String getSpec() {
      return mySpec;
    }

    /** A perspective of a structure, with a spec. */
    public boolean isValid() {
      // E.g. (4, 9, "{}") is valid; an id or structure id of 0 or less, or a null or empty spec,
      // is not.
      return myId > 0 && myStructureId > 0 && mySpec != null && !mySpec.isEmpty();
    }
  }

  /** Takes each user's favorite structures; false stops the reading. */
  interface FavoriteReadCallback {
    boolean process(String userKey, LongList favorites);
  }
}
