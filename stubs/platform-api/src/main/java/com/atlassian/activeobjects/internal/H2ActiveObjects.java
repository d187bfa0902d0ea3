/* Stand-in for the plug-in platform's ActiveObjects service (no registry serves it): entity interfaces as dynamic proxies over tables of an embedded H2 database. */
package com.atlassian.activeobjects.internal;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.*;
import net.java.ao.schema.*;
import org.h2.jdbcx.JdbcConnectionPool;

import java.lang.reflect.*;
import java.sql.*;
import java.util.*;

/**
 * Tables are named "AO_" (and a plug-in's prefix, see {@link #forPlugin}) and the entity's {@link Table} name; columns
 * by {@link Accessor}/{@link Mutator}, else the getter's name in upper case with underscores. The key is the
 * {@link PrimaryKey} getter's column, else "ID" (generated, as for {@link Entity}). Where-clauses and SQL are passed to
 * the database as given, with parameters. A destructive migration drops the tables this ActiveObjects made whose
 * entities are not given (as the platform does among a plug-in's own tables), then makes the given ones.
 */
public class H2ActiveObjects implements ActiveObjects {
  private final JdbcConnectionPool myPool;
  private final ThreadLocal<Connection> myTransaction;
  private final Manager myManager = new Manager();
  /** The tables this ActiveObjects made: a plug-in's own tables, those a destructive migration may drop. */
  private final Set<String> myTables = Collections.synchronizedSet(new LinkedHashSet<>());
  /** Put before a plug-in's table names (as the platform's table prefix), so that each plug-in's tables are its own. */
  private final String myPrefix;

  /** @param jdbcUrl an H2 url, e.g. "jdbc:h2:mem:ao;DB_CLOSE_DELAY=-1" or "jdbc:h2:./data/ao" */
  public H2ActiveObjects(String jdbcUrl) {
    myPool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
    myTransaction = new ThreadLocal<>();
    myPrefix = "";
  }

  private H2ActiveObjects(H2ActiveObjects database, String prefix) {
    myPool = database.myPool;
    myTransaction = database.myTransaction;
    myPrefix = prefix;
  }

  /**
   * A plug-in's own ActiveObjects (as the platform gives each plug-in one): the same database and transactions, its
   * own tables (named "AO_", six hex digits of the key's hash, "_" and the entity's table name).
   */
  public H2ActiveObjects forPlugin(String pluginKey) {
    return new H2ActiveObjects(this, String.format("%06X_", pluginKey.hashCode() & 0xFFFFFF));
  }

  /** The data is in H2. */
  @Override
  public ActiveObjectsModuleMetaData moduleMetaData() {
    return () -> DatabaseType.H2;
  }

  public EntityManager getEntityManager() {
    return myManager;
  }

  // ---- schema ----

  String tableName(Class<?> type) {
    for (Class<?> c = type; c != null; c = c.getInterfaces().length > 0 ? c.getInterfaces()[0] : null) {
      Table t = c.getAnnotation(Table.class);
      if (t != null) return "AO_" + myPrefix + t.value().toUpperCase(Locale.ROOT);
      if (c.getInterfaces().length == 0) break;
    }
    // This stub only upper-cases the class name (MyEntity gives MYENTITY), while the platform
    // splits camel case with underscores (MY_ENTITY).
    return "AO_" + myPrefix + type.getSimpleName().toUpperCase(Locale.ROOT);
  }

  static String columnName(Method m) {
    Accessor a = m.getAnnotation(Accessor.class);
    if (a != null) return a.value().toUpperCase(Locale.ROOT);
    Mutator mu = m.getAnnotation(Mutator.class);
    if (mu != null) return mu.value().toUpperCase(Locale.ROOT);
    PrimaryKey pk = m.getAnnotation(PrimaryKey.class);
    if (pk != null && !"ID".equals(pk.value())) return pk.value().toUpperCase(Locale.ROOT);
    String n = m.getName().replaceFirst("^(get|set|is)", "");
    return n.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
  }

  static boolean isGetter(Method m) {
    return m.getParameterCount() == 0 && m.getReturnType() != void.class && !m.isDefault()
      && !Modifier.isStatic(m.getModifiers()) && !m.getName().equals("getEntityManager") && !m.getName().equals("hashCode")
      && !m.getName().equals("toString");
  }

  static Method keyGetter(Class<?> type) {
    Method id = null;
    for (Method m : type.getMethods()) {
      if (!isGetter(m)) continue;
      if (m.isAnnotationPresent(PrimaryKey.class)) return m;
      if (m.getName().equals("getID")) id = m;
    }
    return id;
  }

  static String keyColumn(Class<?> type) {
    Method k = keyGetter(type);
    return k == null || (k.getDeclaringClass() == Entity.class) ? "ID" : columnName(k);
  }

  private static boolean generatedKey(Class<?> type) {
    Method k = keyGetter(type);
    return k == null || k.getDeclaringClass() == Entity.class || k.isAnnotationPresent(AutoIncrement.class);
  }

  private static String sqlType(Method m) {
    Class<?> t = m.getReturnType();
    if (t == int.class || t == Integer.class) return "INTEGER";
    if (t == long.class || t == Long.class) return "BIGINT";
    if (t == boolean.class || t == Boolean.class) return "BOOLEAN";
    if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "DOUBLE PRECISION";
    if (t == java.util.Date.class) return "TIMESTAMP";
    StringLength len = m.getAnnotation(StringLength.class);
    return len == null ? "VARCHAR(255)" : len.value() == StringLength.UNLIMITED ? "VARCHAR" : "VARCHAR(" + len.value() + ")";
  }

  private void createTables(Class<? extends RawEntity<?>>[] entities) {
    withConnection(c -> {
      for (Class<? extends RawEntity<?>> type : entities) {
        String table = tableName(type);
        myTables.add(table);
        String key = keyColumn(type);
        Method keyGetter = keyGetter(type);
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (").append(key).append(' ');
        ddl.append(keyGetter == null ? "INTEGER" : sqlType(keyGetter));
        if (generatedKey(type)) ddl.append(" GENERATED BY DEFAULT AS IDENTITY");
        ddl.append(" PRIMARY KEY)");
        try (Statement s = c.createStatement()) {
          s.execute(ddl.toString());
          Set<String> done = new HashSet<>(Collections.singleton(key));
          for (Method m : type.getMethods()) {
            if (!isGetter(m) || !done.add(columnName(m))) continue;
            s.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + columnName(m) + " " + sqlType(m));
            if (m.isAnnotationPresent(Indexed.class))
              s.execute("CREATE INDEX IF NOT EXISTS IX_" + table + "_" + columnName(m) + " ON " + table + "(" + columnName(m) + ")");
          }
        }
      }
      return null;
    });
  }

  // ---- entities ----

  private final class Handler implements InvocationHandler {
    final Class<?> myType;
    final Map<String, Object> myValues;
    final Map<String, Object> myDirty = new LinkedHashMap<>();

    Handler(Class<?> type, Map<String, Object> values) {
      myType = type;
      myValues = values;
    }

    Object key() {
      return myValues.get(keyColumn(myType));
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
      if (name.equals("equals") && m.getParameterCount() == 1)
        return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && Proxy.getInvocationHandler(args[0]) instanceof Handler
          && ((Handler) Proxy.getInvocationHandler(args[0])).myType == myType && Objects.equals(((Handler) Proxy.getInvocationHandler(args[0])).key(), key());
      if (name.equals("hashCode") && m.getParameterCount() == 0) return Objects.hashCode(key());
      if (name.equals("toString") && m.getParameterCount() == 0) return tableName(myType) + "{" + key() + "}";
      if (name.equals("getEntityManager")) return myManager;
      if (name.equals("save") && m.getParameterCount() == 0) {
        save();
        return null;
      }
      if (m.getParameterCount() == 1 && m.getReturnType() == void.class) {
        String col = columnName(m);
        myValues.put(col, args[0]);
        myDirty.put(col, args[0]);
        return null;
      }
      if (m.getParameterCount() == 0) {
        String col = (m.getDeclaringClass() == Entity.class || m.isAnnotationPresent(PrimaryKey.class)) ? keyColumn(myType) : columnName(m);
        return convert(myValues.get(col), m.getReturnType());
      }
      throw new UnsupportedOperationException(m.toString());
    }

    void save() {
      if (myDirty.isEmpty()) return;
      StringBuilder sql = new StringBuilder("UPDATE ").append(tableName(myType)).append(" SET ");
      List<Object> params = new ArrayList<>();
      for (Map.Entry<String, Object> e : myDirty.entrySet()) {
        if (!params.isEmpty()) sql.append(", ");
        sql.append(e.getKey()).append(" = ?");
        params.add(e.getValue());
      }
      sql.append(" WHERE ").append(keyColumn(myType)).append(" = ?");
      params.add(key());
      update(sql.toString(), params.toArray());
      myDirty.clear();
    }
  }

  static Object convert(Object v, Class<?> t) {
    if (t.isPrimitive() && v == null) {
      if (t == boolean.class) return false;
      v = 0;
    }
    if (v == null) return null;
    if (t == int.class || t == Integer.class) return ((Number) v).intValue();
    if (t == long.class || t == Long.class) return ((Number) v).longValue();
    if (t == double.class || t == Double.class) return ((Number) v).doubleValue();
    if (t == float.class || t == Float.class) return ((Number) v).floatValue();
    if (t == String.class) return v.toString();
    if (t == java.util.Date.class && v instanceof java.util.Date) return new java.util.Date(((java.util.Date) v).getTime());
    if (t == java.util.Date.class && v instanceof java.time.temporal.TemporalAccessor)
      return java.util.Date.from(java.time.LocalDateTime.from((java.time.temporal.TemporalAccessor) v).atZone(java.time.ZoneId.systemDefault()).toInstant());
    return v;
  }

  @SuppressWarnings("unchecked")
  private <T> T proxy(Class<T> type, Map<String, Object> values) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Handler(type, values));
  }

  // ---- SQL ----

  private interface SqlAction<R> {
    R run(Connection c) throws SQLException;
  }

  private <R> R withConnection(SqlAction<R> action) {
    Connection tx = myTransaction.get();
    try {
      if (tx != null) return action.run(tx);
      try (Connection c = myPool.getConnection()) {
        return action.run(c);
      }
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
    for (int i = 0; params != null && i < params.length; i++) {
      Object p = params[i];
      if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) p = new Timestamp(((java.util.Date) p).getTime());
      if (p instanceof Enum) p = ((Enum<?>) p).name();
      ps.setObject(i + 1, p);
    }
  }

  private int update(String sql, Object... params) {
    return withConnection(c -> {
      try (PreparedStatement ps = c.prepareStatement(sql)) {
        bind(ps, params);
        return ps.executeUpdate();
      }
    });
  }

  private <T> List<T> select(Class<T> type, String sql, Object... params) {
    List<T> result = new ArrayList<>();
    scan(type, sql, params, result::add);
    return result;
  }

  private <T> void scan(Class<T> type, String sql, Object[] params, java.util.function.Consumer<T> sink) {
    withConnection(c -> {
      try (PreparedStatement ps = c.prepareStatement(sql)) {
        bind(ps, params);
        try (ResultSet rs = ps.executeQuery()) {
          ResultSetMetaData md = rs.getMetaData();
          while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) values.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
            sink.accept(proxy(type, values));
          }
        }
      }
      return null;
    });
  }

  String render(Class<?> type, Query query, boolean count) {
    String alias = query.getAlias(type);
    String fields = "*".equals(query.getFields()) ? (alias == null ? "*" : alias + ".*") : query.getFields();
    // with an alias on the queried table, its plain field names are that table's (a join may hold the same names)
    if (alias != null && !"*".equals(query.getFields())) {
      fields = java.util.Arrays.stream(fields.split(",")).map(String::trim)
        .map(f -> f.matches("[A-Za-z_][A-Za-z0-9_]*") ? alias + "." + f : f).collect(java.util.stream.Collectors.joining(", "));
    }
    StringBuilder sql = new StringBuilder("SELECT ").append(query.isDistinct() && !count ? "DISTINCT " : "")
      .append(count ? (query.isDistinct() ? "COUNT(DISTINCT " + (alias == null ? keyColumn(type) : alias + "." + keyColumn(type)) + ")" : "COUNT(*)") : fields)
      .append(" FROM ").append(tableName(type));
    if (alias != null) sql.append(' ').append(alias);
    for (Map.Entry<Class<? extends RawEntity<?>>, String> join : query.getJoins().entrySet()) {
      String joinAlias = query.getAlias(join.getKey());
      sql.append(" JOIN ").append(tableName(join.getKey())).append(joinAlias == null ? "" : " " + joinAlias).append(" ON ").append(join.getValue());
    }
    if (query.getWhereClause() != null && !query.getWhereClause().trim().isEmpty()) sql.append(" WHERE ").append(query.getWhereClause());
    // This stub never renders the query's GROUP BY or HAVING clause, unlike ActiveObjects, which
    // adds both to the SQL.
    if (!count && query.getOrderClause() != null) sql.append(" ORDER BY ").append(query.getOrderClause());
    if (!count && query.getLimit() >= 0) sql.append(" LIMIT ").append(query.getLimit());
    if (!count && query.getOffset() >= 0) sql.append(" OFFSET ").append(query.getOffset());
    return sql.toString();
  }

  private static String where(String criteria) {
    return criteria == null || criteria.trim().isEmpty() ? "" : " WHERE " + criteria;
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] array(Class<T> type, List<T> list) {
    return list.toArray((T[]) java.lang.reflect.Array.newInstance(type, list.size()));
  }

  // ---- ActiveObjects ----

  @Override
  public void migrate(Class<? extends RawEntity<?>>... entities) {
    createTables(entities);
  }

  @Override
  public void migrateDestructively(Class<? extends RawEntity<?>>... entities) {
    dropTablesBut(entities);
    createTables(entities);
  }

  /** The destructive part of a migration: this ActiveObjects' tables of entities not given are dropped. */
  private void dropTablesBut(Class<? extends RawEntity<?>>[] entities) {
    Set<String> kept = new HashSet<>();
    for (Class<? extends RawEntity<?>> type : entities) kept.add(tableName(type));
    withConnection(c -> {
      for (String table : new ArrayList<>(myTables)) {
        if (kept.contains(table)) continue;
        try (Statement s = c.createStatement()) {
          s.execute("DROP TABLE IF EXISTS " + table);
        }
        myTables.remove(table);
      }
      return null;
    });
  }

  /**
   * This stub writes each entity's pending changes, as save does. In ActiveObjects, flush only
   * clears the entities' cached values and writes nothing.
   */
  @Override
  public void flush(RawEntity<?>... entities) {
    for (RawEntity<?> e : entities) e.save();
  }

  /**
   * This stub does nothing here. ActiveObjects clears the cached values of every entity it
   * manages, so that later reads go back to the database.
   */
  @Override
  public void flushAll() {
  }

  @Override
  public <K> void delete(RawEntity<?>... entities) {
    for (RawEntity<?> e : entities) {
      Handler h = (Handler) Proxy.getInvocationHandler(e);
      update("DELETE FROM " + tableName(h.myType) + " WHERE " + keyColumn(h.myType) + " = ?", h.key());
    }
  }

  @Override
  public <T> T executeInTransaction(TransactionCallback<T> callback) {
    if (myTransaction.get() != null) return callback.doInTransaction();
    try (Connection c = myPool.getConnection()) {
      c.setAutoCommit(false);
      myTransaction.set(c);
      try {
        T result = callback.doInTransaction();
        c.commit();
        return result;
      } catch (RuntimeException | Error e) {
        c.rollback();
        throw e;
      } finally {
        myTransaction.remove();
        c.setAutoCommit(true);
      }
    } catch (SQLException e) {
      throw new ActiveObjectsException(e);
    }
  }

  @Override
  public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback) {
    scan(type, render(type, query, false), query.getWhereParams(), streamCallback::onRowRead);
  }

  @Override
  public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback) {
    stream(type, Query.select(), streamCallback);
  }

  @Override
  public <K> int count(Class<? extends RawEntity<K>> type) {
    return count(type, Query.select());
  }

  @Override
  public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
    return count(type, Query.select().where(criteria, parameters));
  }

  @Override
  public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
    return withConnection(c -> {
      try (PreparedStatement ps = c.prepareStatement(render(type, query, true))) {
        bind(ps, query.getWhereParams());
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() ? rs.getInt(1) : 0;
        }
      }
    });
  }

  @Override
  public <T extends RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... parameters) {
    List<Object> keys = withConnection(c -> {
      List<Object> r = new ArrayList<>();
      try (PreparedStatement ps = c.prepareStatement(sql)) {
        bind(ps, parameters);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) r.add(rs.getObject(keyField));
        }
      }
      return r;
    });
    List<T> result = new ArrayList<>();
    for (Object key : keys) {
      List<T> found = select(type, "SELECT * FROM " + tableName(type) + " WHERE " + keyColumn(type) + " = ?", key);
      result.addAll(found);
    }
    return array(type, result);
  }

  @Override
  public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
    return find(type, Query.select());
  }

  @Override
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
    return array(type, select(type, "SELECT * FROM " + tableName(type) + where(criteria), parameters));
  }

  @Override
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
    return array(type, select(type, render(type, query, false), query.getWhereParams()));
  }

  /**
   * This stub ignores the field and matches on the key column. ActiveObjects takes the entities'
   * keys from the named field instead.
   */
  @Override
  public <T extends RawEntity<K>, K> T[] find(Class<T> type, String field, Query query) {
    return find(type, query);
  }

  @Override
  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (DBParam p : params) values.put(p.getField().toUpperCase(Locale.ROOT), p.getValue());
    return insert(type, values);
  }

  @Override
  public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
    Map<String, Object> values = new LinkedHashMap<>();
    params.forEach((k, v) -> values.put(k.toUpperCase(Locale.ROOT), v));
    return insert(type, values);
  }

  private <T> T insert(Class<T> type, Map<String, Object> values) {
    String table = tableName(type);
    String key = keyColumn(type);
    Object keyValue = withConnection(c -> {
      String sql = values.isEmpty() ? "INSERT INTO " + table + " DEFAULT VALUES"
        : "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
          + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
      try (PreparedStatement ps = c.prepareStatement(sql, new String[] {key})) {
        bind(ps, values.values().toArray());
        ps.executeUpdate();
        if (values.containsKey(key)) {
          if (generatedKey(type)) {
            // a key given by the caller: generated keys go on after the greatest one
            try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT MAX(" + key + ") + 1 FROM " + table)) {
              if (rs.next()) s.execute("ALTER TABLE " + table + " ALTER COLUMN " + key + " RESTART WITH " + rs.getLong(1));
            }
          }
          return values.get(key);
        }
        try (ResultSet rs = ps.getGeneratedKeys()) {
          return rs.next() ? rs.getObject(1) : null;
        }
      }
    });
    List<T> found = select(type, "SELECT * FROM " + table + " WHERE " + key + " = ?", keyValue);
    return found.isEmpty() ? null : found.get(0);
  }

  @Override
  public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
    List<T> found = select(type, "SELECT * FROM " + tableName(type) + " WHERE " + keyColumn(type) + " = ?", key);
    return found.isEmpty() ? null : found.get(0);
  }

  @Override
  @SafeVarargs
  public final <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
    List<T> result = new ArrayList<>();
    for (K key : keys) {
      T t = get(type, key);
      if (t != null) result.add(t);
    }
    return array(type, result);
  }

  @Override
  public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
    return update("DELETE FROM " + tableName(type) + where(criteria), parameters);
  }

  // ---- entity manager and provider ----

  private final class Manager implements EntityManager, NameConverters {
    private final DatabaseProvider myProvider = new net.java.ao.db.H2DatabaseProvider(new Provider());

    @Override
    public DatabaseProvider getProvider() {
      return myProvider;
    }

    @Override
    public TableNameConverter getTableNameConverter() {
      return H2ActiveObjects.this::tableName;
    }

    @Override
    public FieldNameConverter getFieldNameConverter() {
      return H2ActiveObjects::columnName;
    }

    @Override
    public NameConverters getNameConverters() {
      return this;
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
      createTables(entities);
    }

    @Override
    public void migrateDestructively(Class<? extends RawEntity<?>>... entities) {
      H2ActiveObjects.this.migrateDestructively(entities);
    }
  }

  private final class Provider extends DatabaseProvider {
    @Override
    public Connection getConnection() throws SQLException {
      return myPool.getConnection();
    }

    @Override
    public String withSchema(String tableName) {
      return tableName;
    }

    @Override
    public void putNull(PreparedStatement stmt, int index) throws SQLException {
      stmt.setNull(index, Types.NULL);
    }

    @Override
    public String processID(String id) {
      return id;
    }

    @Override
    public PreparedStatement preparedStatement(Connection connection, CharSequence sql) throws SQLException {
      return connection.prepareStatement(sql.toString());
    }

    @Override
    public Object getTypeManager() {
      return new TypeManager();
    }

    @Override
    public String renderQuery(Query query, TableNameConverter converter, boolean count) {
      return render(query.getTableType() == null ? Object.class : query.getTableType(), query, count);
    }

    @Override
    public String getSchema() {
      return null;
    }
  }

  /** The types of values bound in hand-written SQL (read by reflection, as the platform's type manager): plain JDBC. */
  public static final class TypeManager {
    public TypeInfo getType(Class<?> javaType) {
      return new TypeInfo();
    }
  }

  public static final class TypeInfo {
    public LogicalType getLogicalType() {
      return new LogicalType();
    }

    public int getJdbcWriteType() {
      return Types.JAVA_OBJECT;
    }
  }

  public static final class LogicalType {
    public void putToDatabase(EntityManager manager, PreparedStatement stmt, int index, Object value, int jdbcType) throws SQLException {
      stmt.setObject(index, value);
    }

    public Object pullFromDatabase(EntityManager manager, ResultSet res, Class<?> type, int index) throws SQLException {
      return res.getObject(index, type);
    }
  }
}
