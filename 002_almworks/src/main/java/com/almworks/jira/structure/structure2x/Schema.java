package com.almworks.jira.structure.structure2x;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads a structure's forest from a row of the 2.x {@code structures} table (columns {@code forest}, {@code fversion}). */
class Schema {
  private static final Logger logger = LoggerFactory.getLogger(Schema.class);

  /** No stored forest is an empty one; a version below 1 is read as 1. */
  static StoredForest2x getForest(ResultSet rs, long structure) throws SQLException {
    Structure2xForest forest = HierarchyStreamingUtils.loadForest(rs, "forest");
    // A missing stored forest becomes an empty one, so callers never get a null forest.
    if (forest == null) {
      forest = new Structure2xArrayForest();
    }
    int version = rs.getInt("fversion");
    // JDBC's getInt returns 0 for SQL NULL, so a NULL fversion is also reset to 1 here.
    if (version <= 0) {
      logger.warn("bad version for structure [" + structure + "], resetting to 1");
      version = 1;
    }
    return new StoredForest2x(structure, version, forest);
  }
}
