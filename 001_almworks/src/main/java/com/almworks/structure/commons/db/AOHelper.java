/*
 * Wraps ActiveObjects calls so that each ActiveObjectsException is rethrown as
 * StorageSubsystemException, and builds parameterized WHERE clauses from composable Where objects.
 * Each Where appends an SQL fragment with '?' placeholders to a StringBuilder and adds the
 * matching values to a parallel list. buildWhere joins the top-level Wheres with AND, and count,
 * delete, find, selectWhere and hasAny pass the resulting clause and parameter array to the AO
 * query methods. Column and table names become database identifiers through the provider, lazily
 * inside sql() templates, which check the AO lock before resolving. Streaming can be cut short by
 * throwing Enough from the callback.
 */
package com.almworks.structure.commons.db;

import com.almworks.integers.IntList;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.almworks.structure.commons.util.CommonUtil;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.java.ao.ActiveObjectsException;
import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AOHelper {
  private static final Logger logger = LoggerFactory.getLogger(AOHelper.class);
  public static final String ID = "ID";
  public static final int MAX_QUERY_PARAMS = 999;
  /**
   * Maps an Entity to its integer ID, with null in and null out; createWithID(type, id, params)
   * uses it to read back the ID of the row it creates.
   */
  private static final La<Entity, Integer> ENTITY_ID = new La<Entity, Integer>() {
    @Override
    public Integer la(Entity argument) {
      return argument == null ? null : argument.getID();
    }
  };
  private final LockCheckingAOWrapper myActiveObjects;
  private final StructureDatabaseProvider myDatabaseProvider;
  /**
   * Holds the "<ID identifier> = ?" template, which is formatted only when idEquals is called, so
   * the provider lookup and lock check do not run in the constructor.
   */
  private final StrongLazyReference<String> myIdEqualsSql;
  /**
   * Created on first use by getSQLServerSchemaWorkaround; volatile so an instance written by one
   * thread is visible to others.
   */
  private volatile SQLServerSchemaWorkaround mySQLServerSchemaWorkaround;

  public AOHelper(ActiveObjects activeObjects, StructureDatabaseProvider databaseProvider,
    AOLock aoLock, AOInitializer aoInitializer)
  {
    myActiveObjects = new LockCheckingAOWrapper(activeObjects, aoLock, aoInitializer);
    myDatabaseProvider = databaseProvider;
    // sql() only validates its arguments here; the identifier lookup happens later in the
    // template's load().
    myIdEqualsSql = sql("%s = ?", ID);
  }

  public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object ... parameters) {
    try {
      return myActiveObjects.deleteWithSQL(type, criteria, parameters);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * With no wheres every row of the table is counted; otherwise all wheres must hold, since
   * buildWhere joins them with AND.
   */
  public <K> int count(Class<? extends RawEntity<K>> type, Where ... wheres) {
    try {
      int result;
      if (wheres.length > 0) {
        Pair<String, Object[]> w = buildWhere(wheres);
        result = myActiveObjects.count(type, w.getKey(), w.getValue());
      } else {
        result = myActiveObjects.count(type);
      }
      return result;
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public static void save(RawEntity<?> entity) {
    try {
      entity.save();
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * The string comes from the sql() template's load(), which checks the AO lock and then asks the
   * provider for the ID column identifier.
   */
  public String idEquals() {
    return myIdEqualsSql.get();
  }

  public <T extends RawEntity<K>, K> T[] find(final Class<T> type, String criteria, Object... parameters) {
    try {
      return myActiveObjects.find(type, criteria, parameters);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * Returns the connection only after checking the AO lock.
   */
  public Connection getConnection() throws SQLException {
    myActiveObjects.checkLock();
    return myDatabaseProvider.getConnection();
  }

  /**
   * Runs an update statement with its parameters bound in order (an enum by its name); returns the number of rows
   * changed.
   */
  public int updateWithSQL(String sql, Object ... params) {
    // Goes through getConnection so the AO lock is checked first; try-with-resources closes both
    // the statement and the connection, even when the update throws.
    try (Connection connection = getConnection(); java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        Object param = params[i];
        // JDBC parameters are 1-based, and an enum is bound by name(), so for example a constant
        // OPEN is bound as the string "OPEN".
        statement.setObject(i + 1, param instanceof Enum ? ((Enum<?>) param).name() : param);
      }
      return statement.executeUpdate();
    } catch (SQLException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public boolean isLocked() {
    return myActiveObjects.isLocked();
  }


  /**
   * fillInStackTrace returns this without recording a stack, which makes the exception cheap to
   * throw as a stop signal; stream() catches it and returns normally.
   */
  public static class Enough extends RuntimeException {
    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }

  public static Where whereIn(final String field, final Iterable values) {
    return whereList(field, " IN ", values);
  }

  public static Where whereNotIn(final String field, final Iterable values) {
    return whereList(field, " NOT IN ", values);
  }

  /**
   * Each value gets its own placeholder, e.g. whereIn("ID", [3, 5]) appends "ID IN (?,?)" and adds
   * 3 and 5 to params. The iterable is read each time appendClause runs, not when the Where is
   * created.
   */
  private static Where whereList(final String field, final String op, final Iterable values) {
    return new Where() {
      @Override
      public void appendClause(StringBuilder clause, List<Object> params) {
        clause.append(field).append(op).append('(');
        boolean mid = false;
        for (Object o : values) {
          if (mid) clause.append(',');
          else mid = true;
          clause.append('?');
          params.add(o);
        }
        clause.append(')');
      }

      @Override
      public String toString() {
        // Inlines the values for readable logging; the SQL itself always uses placeholders.
        return field + op + values;
      }
    };
  }

  public static Where whereEq(final String field, final Object value) {
    return wherePair(field, " = ", value);
  }

  public static Where whereNeq(final String field, final Object value) {
    return wherePair(field, " != ", value);
  }

  /** Note: this method removes % from its parameter. Generated query will be
   * like {@code WHERE `field` like 'prefix%'}
   */
  public static Where whereStartsWith(final String field, final Object value) {
    // Every % in the value is removed before one trailing % is added, e.g. "ab%c" becomes the
    // pattern "abc%".
    return wherePair(field, " like ", String.valueOf(value).replaceAll("%", "") + "%");
  }

  public static Where whereLt(final String field, final Object value) {
    return wherePair(field, " < ", value);
  }

  public static Where whereLtEq(final String field, final Object value) {
    return wherePair(field, " <= ", value);
  }

  public static Where whereGt(final String field, final Object value) {
    return wherePair(field, " > ", value);
  }

  public static Where whereGtEq(final String field, final Object value) {
    return wherePair(field, " >= ", value);
  }

  /**
   * The field text is appended as given, so callers pass a ready column name; the value is bound
   * as a parameter and never concatenated into the SQL.
   */
  private static Where wherePair(final String field, final String op, final Object value) {
    return new Where() {
      @Override
      public void appendClause(StringBuilder clause, List<Object> params) {
        clause.append(field).append(op).append('?');
        params.add(value);
      }

      @Override
      public String toString() {
        return field + op + value;
      }
    };
  }

  public static Where whereNull(final String field) {
    return whereConst(field, " IS NULL");
  }

  public static Where whereNotNull(final String field) {
    return whereConst(field, " IS NOT NULL");
  }

  /**
   * Adds no parameters, so the clause and the params list stay aligned.
   */
  private static Where whereConst(final String field, final String condition) {
    return new Where() {
      @Override
      public void appendClause(StringBuilder clause, List<Object> params) {
        clause.append(field).append(condition);
      }

      @Override
      public String toString() {
        return field + condition;
      }
    };
  }

  public static Where whereOr(Where ... wheres) {
    return whereOr(Arrays.asList(wheres));
  }

  public static Where whereOr(final Iterable<Where> wheres) {
    return whereSub(" OR ", wheres);
  }

  public static Where whereAnd(Where ... wheres) {
    return whereAnd(Arrays.asList(wheres));
  }

  public static Where whereAnd(final List<Where> wheres) {
    return whereSub(" AND ", wheres);
  }

  /**
   * The parentheses keep an OR group together when buildWhere joins it with AND. For example,
   * whereOr(whereEq("A", 1), whereNull("B")) appends "(A = ? OR B IS NULL)" and adds [1] to
   * params.
   */
  private static Where whereSub(final String op, final Iterable<Where> wheres) {
    return new Where() {
      @Override
      public void appendClause(StringBuilder clause, List<Object> params) {
        clause.append('(');
        boolean first = true;
        for (Where where : wheres) {
          if (first) first = false;
          else clause.append(op);
          where.appendClause(clause, params);
        }
        clause.append(')');
      }
    };
  }

  /**
   * Placeholder order matches parameter order because each Where appends its text and its values
   * together. For example, whereEq("A", 1) and whereGt("B", 2) give "A = ? AND B > ?" with [1, 2].
   */
  private static Pair<String, Object[]> buildWhere(Where... wheres) {
    StringBuilder clause = new StringBuilder();
    List<Object> params = new ArrayList<Object>(wheres.length);
    for (Where where : wheres) {
      // The separator goes only between fragments, so the first Where is not preceded by AND.
      if (clause.length() > 0)
        clause.append(" AND ");
      where.appendClause(clause, params);
    }
    return (Pair) ImmutablePair.of(clause.toString(), params.toArray());
  }

  /**
   * Applies the wheres to the query.
   */
  public static Query setWhere(Query query, Collection<Where> wheres) {
    // An empty collection leaves the query's where part untouched.
    if (!wheres.isEmpty()) {
      Pair<String,Object[]> w = buildWhere(wheres.toArray(new Where[wheres.size()]));
      query.where(w.getLeft(), w.getRight());
    }
    return query;
  }

  public interface Where {
    void appendClause(StringBuilder clause, List<Object> params);
  }

  /**
   * Creates a {@link Query} for the specified entity with specified where.
   *
   * @param entityClass Entity class.
   * @param allFields {@code true} to fill columns with all table fields, {@code false} to omit columns specifying.
   * @param wheres Optional 'where' query parts.
   * @param <E> Entity type.
   * @return Created query for the specified entity with specified where.
   * @see Query#where(String, Object...)
   */
  public <E extends RawEntity<?>> Query selectWhere(Class<E> entityClass, boolean allFields, Where ... wheres) {
    // With allFields the entity's columns are listed explicitly through selectAllFields; otherwise
    // Query.select() is used without a column list.
    Query query = allFields ? selectAllFields(entityClass) : Query.select();
    if (wheres.length > 0) {
      Pair<String, Object[]> w = buildWhere(wheres);
      query.where(w.getKey(), w.getValue());
    }
    return query;
  }

  /**
   * Creates a {@link Query} for the specified entity with all his fields under specifying columns.
   *
   * @param entityClass Entity class.
   * @param <E> Entity type.
   * @return Created query for the specified entity with all his fields under specifying columns.
   */
  @NotNull
  public <E extends RawEntity<?>> Query selectAllFields(Class<E> entityClass) {
    // The lock is checked before the provider is asked for the entity's columns.
    myActiveObjects.checkLock();
    List<String> fields = myDatabaseProvider.getEntityFields(entityClass);
    if (fields.isEmpty()) {
      // With assertions enabled an entity without fields fails here; otherwise the error is logged
      // and a select without a column list is returned.
      assert false : entityClass;
      logger.error("entity " + entityClass + " does not have fields");
      return Query.select();
    } else {
      // Columns are joined with commas, e.g. ["ID", "NAME"] becomes select("ID,NAME").
      return Query.select(StringUtils.join(fields, ','));
    }
  }

  /**
   * With no wheres, null criteria are passed to deleteWithSQL instead of a clause; returns the
   * count reported by deleteWithSQL.
   */
  public <T extends RawEntity<K>, K> int delete(final Class<T> type, final Where ... wheres) {
    try {
      if (wheres.length > 0) {
        Pair<String, Object[]> w = buildWhere(wheres);
        return myActiveObjects.deleteWithSQL(type, w.getKey(), w.getValue());
      }
      else
        return myActiveObjects.deleteWithSQL(type, null);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public <T extends RawEntity<K>, K> void delete(Class<T> type, K id) {
    try {
      // Takes the column name from the provider's idColumn(), whereas idEquals resolves the ID
      // constant through getDatabaseIdentifier.
      myActiveObjects.deleteWithSQL(type, myDatabaseProvider.idColumn() + " = ?", id);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public <T extends RawEntity<?>> void delete(Class<T> type, T[] entities){
    try {
      myActiveObjects.delete(type, entities);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * Loads the matching entities and tests whether the array is non-empty.
   */
  public <T extends RawEntity<K>, K> boolean hasAny(final Class<T> type, final Where ... wheres) {
    try {
      final Pair<String, Object[]> w = buildWhere(wheres);
      return myActiveObjects.find(type, Query.select().where(w.getKey(), w.getValue())).length > 0;
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @NotNull
  public <T extends RawEntity<K>, K> List<T> find(Class<T> type, Where ... wheres) {
    try {
      // Selects with all fields listed explicitly; the returned list is a fixed-size view of the
      // array.
      return Arrays.asList(myActiveObjects.find(type, selectWhere(type, true, wheres)));
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * The column is already converted by the provider, and toString gives the ORDER BY fragment,
   * e.g. "NAME DESC".
   */
  public static final class Sort {
    private final boolean myDesc;
    private final String myColumn;

    private Sort(boolean desc, String column) {
      myDesc = desc;
      myColumn = column;
    }

    @Override
    public String toString() {
      return myColumn + " " + (myDesc ? "DESC" : "ASC");
    }
  }

  public Sort ascending(String by) {
    // The name must be non-empty and must not start with a quote character, because the provider
    // turns the raw name into the database identifier.
    assert by.length() > 0 && by.charAt(0) != '"' && by.charAt(0) != '`' && by.charAt(0) != '\'' : by;
    return new Sort(false, myDatabaseProvider.getDatabaseIdentifier(by));
  }

  public Sort descending(String by) {
    assert by.length() > 0 && by.charAt(0) != '"' && by.charAt(0) != '`' && by.charAt(0) != '\'' : by;
    return new Sort(true, myDatabaseProvider.getDatabaseIdentifier(by));
  }

  public <T extends RawEntity<K>, K> List<T> findSorted(final Class<T> type, final Sort sortedBy, Where ... wheres) {
    try {
      // Unlike find(type, wheres), this uses a select without a column list.
      return Arrays.asList(myActiveObjects.find(type, selectWhere(type, false, wheres).order(sortedBy.toString())));
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public <T extends RawEntity<K>, K> List<T> findSortedLimited(final Class<T> type, final Sort sortedBy, final int limit,
    Where ... wheres)
  {
    try {
      // The limit applies after ordering, so the first limit rows in sort order are returned.
      return Arrays.asList(myActiveObjects.find(type, selectWhere(type, false, wheres).order(sortedBy.toString()).limit(limit)));
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * A plain column name always sorts ascending.
   */
  public <T extends RawEntity<K>, K> List<T> findSorted(final Class<T> type, final String sortedBy, Where ... wheres) {
    return findSorted(type, ascending(sortedBy), wheres);
  }

  public <T extends RawEntity<K>, K> List<T> findSortedLimited(final Class<T> type, final String sortedBy,
    final int limit, Where ... wheres)
  {
    return findSortedLimited(type, ascending(sortedBy), limit, wheres);
  }

  public <T extends RawEntity<K>, K> T create(final Class<T> type, DBParam ... params) {
    try {
      return myActiveObjects.create(type, params);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /**
   * For Entity types the ID column is named ID and the new row's ID is read with getID.
   */
  public <T extends Entity> int createWithID(final Class<T> type, final int id, DBParam ... params) {
    return createWithID(type, ID, ENTITY_ID, id, params);
  }

  public <T extends RawEntity<Integer>> int createWithID(final Class<T> type, String idColumnName, La<? super T, Integer> idFunction, final int id, final DBParam ... params) {
    // The lock is checked before either creation path runs.
    myActiveObjects.checkLock();
    try {
      // Copies the caller's params with one extra slot for the ID, so the caller's array is not
      // changed; e.g. [NAME] with id 42 becomes [NAME, ID=42].
      final DBParam[] newParams = Arrays.copyOf(params, params.length + 1);
      newParams[params.length] = new DBParam(idColumnName, id);

      EntityManager entityManager = myDatabaseProvider.getEntityManager();
      // When the workaround applies to this entity manager it creates the row and returns the ID;
      // otherwise AO creates the row and idFunction reads the ID back from it.
      if (SQLServerSchemaWorkaround.isApplicable(entityManager)) {
        return getSQLServerSchemaWorkaround().createWithID(entityManager, type, idColumnName, newParams);
      } else {
        T r = myActiveObjects.create(type, newParams);
        return idFunction.la(r);
      }
    } catch (ActiveObjectsException | SQLException e) {
      throw new StorageSubsystemException(e);
    }
  }

  private SQLServerSchemaWorkaround getSQLServerSchemaWorkaround() {
    // The volatile field is read once into a local, so the null check and the return use the same
    // value.
    SQLServerSchemaWorkaround workaround = mySQLServerSchemaWorkaround;
    if (workaround == null) {
      // two threads may both create an instance here; either one can be used
      mySQLServerSchemaWorkaround = workaround = new SQLServerSchemaWorkaround();
    }
    return workaround;
  }

  public <T extends RawEntity<K>, K> T get(Class<T> type, K id) {
    try {
      return myActiveObjects.get(type, id);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public <T extends RawEntity<Long>> List<T> get(Class<T> type, LongList ids) {
    try {
      // Boxes the primitive IDs, because AO get takes an array of boxed keys.
      return Arrays.asList(myActiveObjects.get(type, ArrayUtils.toObject(ids.toNativeArray())));
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public <T extends RawEntity<Integer>> List<T> get(Class<T> type, IntList ids) {
    try {
      return Arrays.asList(myActiveObjects.get(type, ArrayUtils.toObject(ids.toNativeArray())));
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback, Where ... wheres) {
    // Streams with every entity column listed explicitly in the select.
    stream(type, selectWhere(type, true, wheres), callback);
  }

  /**
   * Takes each entity read by {@link #stream(Class, Query, Processor)}; throwing {@link Enough} stops the reading.
   */
  public abstract static class Processor {
    public abstract void process(RawEntity<?> entity);
  }

  public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, Processor processor) {
    // Adapts the Processor to an EntityStreamCallback through a method reference and an unchecked
    // cast.
    stream(type, query, (EntityStreamCallback<T, K>) processor::process);
  }

  public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
    try {
      // On the find() path every matching row is loaded before any callback runs; an Enough thrown
      // by the callback ends the loop on either path.
      if (query.getOffset() >= 0 && CommonUtil.getJiraVersionSignature() < 70000) {
        // on older JIRA versions a query with an offset is read with find() instead of streaming
        for (T entryAO : myActiveObjects.find(type, query)) {
          callback.onRowRead(entryAO);
        }
      } else {
        myActiveObjects.stream(type, query, callback);
      }
    } catch (Enough enough) {
      // the callback stopped the stream
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Deprecated
  public <T> T executeInTransaction(TransactionCallback<T> callback) {
    try {
      return myActiveObjects.executeInTransaction(callback);
    } catch (ActiveObjectsException e) {
      throw new StorageSubsystemException(e);
    }
  }

  /** Allows to create templates like this: {@code aoHelper.sql("%s = '123' and %s = 0", StructureBootstrapAO.C_IS_LOCKED, StructureBootstrapAO.class)} */
  public StrongLazyReference<String> sql(final String sqlTemplate, final Object ... columnsOrTables) {
    if (columnsOrTables != null) for (Object columnOrTable : columnsOrTables) {
      if (!(columnOrTable instanceof String) && !(columnOrTable instanceof Class))
        throw new IllegalArgumentException("Not column or table: " + columnOrTable);
    }
    return new StrongLazyReference<String>() {
      @Override
      protected String load() {
        myActiveObjects.checkLock();
        // A String becomes the provider's database identifier and a Class becomes its table name
        // with schema.
        final String[] params = columnsOrTables != null ? new String[columnsOrTables.length] : null;
        if (params != null) {
          for (int i = 0; i < columnsOrTables.length; i++) {
            Object columnOrTable = columnsOrTables[i];
            if (columnOrTable instanceof String) {
              params[i] = myDatabaseProvider.getDatabaseIdentifier((String)columnOrTable);
            } else if (columnOrTable instanceof Class) {
              params[i] = myDatabaseProvider.getTableNameWithSchema((Class) columnOrTable);
            }
          }
        }
        // Each %s is filled in argument order; for example, sql("%s = ?", ID) formats the ID
        // column identifier followed by " = ?".
        return String.format(sqlTemplate, (Object[]) params);
      }
    };
  }
}
