/*
 * One-time upgrade step that moves trees from an older schema into the global structure. When the
 * backend manager is JDBC-based and a "trees" table exists, it reads each stored tree in root_id
 * order, decodes its binary format into a Forest, chains all trees into one forest, merges that
 * forest into the global structure in one forest transaction, and then drops the old trees and
 * issues tables. validate returns true when there is nothing to do or the merge is done, and false
 * when the global structure has id 0.
 */
package com.almworks.jira.structure.services.jdbc;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.services.ArrayForest;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.upgrade.StructureValidator;
import com.almworks.jira.structure.util.GlobalStructureCreator;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.security.GlobalPermissionManager;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Validate0020_MigrateSchema01 implements StructureValidator {
  private static final Logger logger = LoggerFactory.getLogger(StructureValidator.class);

  /**
   * A stored tree begins with an int whose bits outside VERSION_MASK must equal SIGNATURE and
   * whose masked low byte is the format version.
   */
  private static final int SIGNATURE = 0xFACE0000;
  private static final int VERSION_MASK = 0x000000FF;
  private static final int MAX_TREE_LENGTH = 1000000;

  private static final int VERSION = 1;

  private final StructureManager myStructureManager;
  private final StructureBackendManager myBackendManager;
  private final GlobalPermissionManager myPermissionManager;

  public Validate0020_MigrateSchema01(
    StructureManager structureManager,
    StructureBackendManager backendManager,
    GlobalPermissionManager permissionManager)
  {
    myStructureManager = structureManager;
    myBackendManager = backendManager;
    myPermissionManager = permissionManager;
  }

  @Override
  public String getKey() {
    return "0020-migrate-schema";
  }

  @Override
  public int getBuildNumber() {
    return 11;
  }

  @Override
  public boolean isRunOnce() {
    return true;
  }

  @Override
  public boolean validate() throws Exception {
    if (!(myBackendManager instanceof JDBCStructureBackendManager)) {
      logger.warn(this + ": backend is not JDBC-based, no upgrade");
      return true;
    }

    JDBCStructureBackendManager jdbc = (JDBCStructureBackendManager) myBackendManager;
    BackendPool pool = jdbc.getPool();
    // The backend is borrowed from the pool and always returned in the finally block.
    JDBCStructureBackend backend = pool.getConnection();
    try {
      Connection connection = backend.getConnection();
      boolean present = isSchema01Present(connection);
      if (!present) {
        logger.warn(this + ": schema 0.1 is not present");
        return true;
      }

      Structure structure = GlobalStructureCreator.getOrCreateGlobalStructure(myStructureManager, myPermissionManager);
      if (structure.getId() == 0) {
        logger.warn(this + ": no global structure");
        return false;
      }

      List<Forest> oldTrees = getSchema01Trees(connection);
      logger.warn(this + ": loaded " + oldTrees.size() + " old trees");

      final Forest forest = createForest(oldTrees);
      final long structureId = structure.getId();

      // Dropping the old tables below happens only after this merge returns; if it throws, the old
      // tables are kept.
      myStructureManager.updateForest(null, true, new ForestTransaction<Object>() {
        @Override
        public Object transaction(ForestAccessor accessor) throws StructureException {
          accessor.mergeForest(structureId, forest, 0, 0);
          return null;
        }
      });

      logger.warn(this + ": merged " + oldTrees.size() + " old trees into " + structure);

      dropTable(connection, "trees");
      dropTable(connection, "issues");
    } finally {
      pool.freeConnection(backend);
    }
    return true;
  }

  /**
   * Errors are logged, not thrown, and a failed commit is ignored. The statement is closed early
   * and set to null so the finally block does not close it twice.
   */
  private void dropTable(Connection connection, String name) {
    Statement st = null;
    try {
      st = connection.createStatement();
      st.executeUpdate("DROP TABLE " + name);
      Util.close(st, null);
      st = null;
      try {
        connection.commit();
      } catch (SQLException e) {
        // ignore
      }
      logger.warn(this + ": dropped table " + name);
    } catch (SQLException e) {
      logger.warn(this + ": error dropping table " + name, e);
    } finally {
      Util.close(st, null);
    }
  }

  /**
   * Each tree after the first is merged with the first issue of the previous non-empty tree as its
   * after argument, so the trees end up one after another in their input order. Example: with
   * roots 10 and 20, the second tree is merged with after = 10.
   */
  private Forest createForest(List<Forest> forests) throws StructureException {
    Forest result = new ArrayForest();
    long after = 0;
    for (Forest forest : forests) {
      result.mergeForest(forest, 0, after);

      if (!forest.isEmpty()) {
        after = forest.getIssues().get(0);
      }
    }

    return result;
  }

  private boolean isSchema01Present(Connection connection) throws SQLException {
    Set<String> tables = AbstractSchema.getExistingTables(connection);
    return tables.contains("trees");
  }

  /**
   * Rows that fail to read are logged and skipped; the log shows root 0 when root_id itself could
   * not be read.
   */
  public List<Forest> getSchema01Trees(Connection connection) throws SQLException {
    ArrayList<Forest> trees = new ArrayList<Forest>();
    ResultSet rs = null;
    PreparedStatement st = connection.prepareStatement("SELECT * FROM trees ORDER BY root_id");
    try {
      rs = st.executeQuery();
      while (rs.next()) {
        Forest tree = null;
        long root = 0;
        try {
          root = rs.getLong("root_id");
          tree = loadTree(rs, "tree");
        } catch (SQLException e) {
          logger.error("error loading old tree (root " + root + ")");
        }
        if (tree != null) {
          trees.add(tree);
        }
      }
    } finally {
      Util.close(st, rs);
    }
    return trees;
  }

  public static Forest loadTree(ResultSet result, String columnName) throws SQLException {
    InputStream stream = result.getBinaryStream(columnName);
    // wasNull has to be checked after reading the column, to tell SQL NULL apart from a real
    // stream; null and unreadable trees both yield null.
    boolean was = !result.wasNull();
    if (was && stream != null) {
      try {
        return treeFromStream(stream);
      } catch (IOException e) {
        logger.warn("cannot read tree", e);
        return null;
      } finally {
        IOUtils.closeQuietly(stream);
      }
    }
    return null;
  }

  public static Forest treeFromStream(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
    int signature = in.readInt();
    // Only version 1 is accepted; any other signature or version raises IOException, which
    // loadTree logs before returning null.
    if ((signature & ~VERSION_MASK) != SIGNATURE)
      throw new IOException("unknown format");
    int version = signature & VERSION_MASK;
    switch (version) {
    case VERSION:
      return treeFromStreamV1(in);
    default:
      throw new IOException("unknown format " + version);
    }
  }

  /**
   * The layout is an int length followed by length pairs of a long issue id and an int depth. A
   * length outside 1 to 1000000 is rejected, and a forest that reports diagnostics or throws
   * AssertionError yields null.
   */
  private static Forest treeFromStreamV1(DataInput in) throws IOException {
    int length = in.readInt();
    if (length < 1 || length > MAX_TREE_LENGTH)
      throw new IOException("bad tree length " + length);
    LongArray issues = new LongArray(length);
    IntArray depths = new IntArray(length);
    for (int i = 0; i < length; i++) {
      issues.add(in.readLong());
      depths.add(in.readInt());
    }
    ArrayForest forest = null;
    try {
      forest = new ArrayForest(issues, depths, true);
      if (forest.getDiagnostics() != null)
        forest = null;
    } catch (AssertionError e) {
      // ignore
    }
    return forest;
  }
}
