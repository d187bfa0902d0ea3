/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.activeobjects.external;

public interface ActiveObjects {
    void migrate(Class<? extends net.java.ao.RawEntity<?>>... entities);
    void migrateDestructively(Class<? extends net.java.ao.RawEntity<?>>... entities);
    void flush(net.java.ao.RawEntity<?>... entities);
    void flushAll();
    <K> void delete(net.java.ao.RawEntity<?>... entities);
    <T> T executeInTransaction(com.atlassian.sal.api.transaction.TransactionCallback<T> callback);
    <T extends net.java.ao.RawEntity<K>, K> void stream(Class<T> type, net.java.ao.Query query, net.java.ao.EntityStreamCallback<T, K> streamCallback);
    <T extends net.java.ao.RawEntity<K>, K> void stream(Class<T> type, net.java.ao.EntityStreamCallback<T, K> streamCallback);
    <K> int count(Class<? extends net.java.ao.RawEntity<K>> type);
    <K> int count(Class<? extends net.java.ao.RawEntity<K>> type, String criteria, Object... parameters);
    <K> int count(Class<? extends net.java.ao.RawEntity<K>> type, net.java.ao.Query query);
    <T extends net.java.ao.RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... parameters);
    <T extends net.java.ao.RawEntity<K>, K> T[] find(Class<T> type);
    <T extends net.java.ao.RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);
    <T extends net.java.ao.RawEntity<K>, K> T[] find(Class<T> type, net.java.ao.Query query);
    <T extends net.java.ao.RawEntity<K>, K> T[] find(Class<T> type, String field, net.java.ao.Query query);
    <T extends net.java.ao.RawEntity<K>, K> T create(Class<T> type, net.java.ao.DBParam... params);
    <T extends net.java.ao.RawEntity<K>, K> T create(Class<T> type, java.util.Map<String, Object> params);
    <T extends net.java.ao.RawEntity<K>, K> T get(Class<T> type, K key);
    <T extends net.java.ao.RawEntity<K>, K> T[] get(Class<T> type, K... keys);
    <K> int deleteWithSQL(Class<? extends net.java.ao.RawEntity<K>> type, String criteria, Object... parameters);

    /** Facts about the database that holds this plug-in's data. */
    default ActiveObjectsModuleMetaData moduleMetaData() {
    // This stub's default throws, unlike ActiveObjects, which gives every instance its module's
    // metadata.
    throw new UnsupportedOperationException("the database is not known here");
    }
}
