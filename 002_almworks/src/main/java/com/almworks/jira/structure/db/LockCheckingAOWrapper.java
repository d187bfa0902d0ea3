/*
 * Guards each ActiveObjects call it forwards. Every public method first waits for the initializer,
 * then throws StructureStoppedException if the shared AOLock is set, and only then delegates to
 * the ActiveObjects method of the same name. Calls that name an entity type use the typed check,
 * which lets types marked SystemEntity through while the lock is set. migrate,
 * migrateDestructively, flush, flushAll and executeInTransaction use the untyped check, which
 * blocks everything. The wrapper keeps no state of its own beyond its three collaborators.
 */
package com.almworks.jira.structure.db;

import com.almworks.jira.structure.api2g.StructureStoppedException;
import com.almworks.jira.structure.services2g.entity.SystemEntity;
import com.almworks.structure.commons.db.AOLock;
import com.almworks.structure.commons.lifecycle.AOInitializer;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.jetbrains.annotations.NotNull;

public class LockCheckingAOWrapper {

  private final ActiveObjects myAO;
  private final AOLock myAOLock;
  private final AOInitializer myInitializer;

  public LockCheckingAOWrapper(ActiveObjects ao, AOLock aoLock, AOInitializer initializer) {
    myAO = ao;
    myAOLock = aoLock;
    myInitializer = initializer;
  }

  boolean isLocked() {
    return myAOLock.isLocked();
  }

  /**
   * Waits for initialization before reading the lock, so a call made during startup blocks instead
   * of seeing the lock before it is set up. Example: with the lock set, a call for
   * StructureBootstrapAO passes because that type carries SystemEntity, while any other entity
   * type fails with its simple name in the message.
   */
  void checkLock(@NotNull Class<? extends RawEntity<?>> type) {
    myInitializer.awaitInitialization();
    if (myAOLock.isLocked() && !type.isAnnotationPresent(SystemEntity.class))
      throw new StructureStoppedException("ActiveObjects: " + type.getSimpleName());
  }

  /**
   * Untyped variant for operations not bound to one entity class. No SystemEntity exemption
   * applies, so a set lock stops them all.
   */
  void checkLock() {
    myInitializer.awaitInitialization();
    if (myAOLock.isLocked())
      throw new StructureStoppedException("ActiveObjects");
  }

  public void migrate(Class<? extends RawEntity<?>>... entityClass) {
    checkLock();
    myAO.migrate(entityClass);
  }

  public void migrateDestructively(Class<? extends RawEntity<?>>... entityClass) {
    checkLock();
    myAO.migrateDestructively(entityClass);
  }

  public void flush(RawEntity<?>... entities) {
    checkLock();
    myAO.flush(entities);
  }

  public void flushAll() {
    checkLock();
    myAO.flushAll();
  }

  /**
   * The lock is checked against the type argument, not against the runtime classes of the entities
   * passed. The exemption therefore depends on what the caller names here.
   */
  public <T extends RawEntity<?>> void delete(Class<T> type, T[] entities) {
    checkLock(type);
    myAO.delete(entities);
  }

  /**
   * A transaction callback may touch any table, so it gets the strict check even if it would only
   * use system entities.
   */
  public <T> T executeInTransaction(TransactionCallback<T> callback) {
    checkLock();
    return myAO.executeInTransaction(callback);
  }

  public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
    checkLock(type);
    myAO.stream(type, query, callback);
  }

  public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
    checkLock(type);
    return myAO.count(type, criteria, parameters);
  }

  public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
    checkLock(type);
    return myAO.count(type, query);
  }

  public <T extends RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql,
    Object... parameters) {
    checkLock(type);
    return myAO.findWithSQL(type, keyField, sql, parameters);
  }

  public <K> int count(Class<? extends RawEntity<K>> type) {
    checkLock(type);
    return myAO.count(type);
  }

  public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
    checkLock(type);
    return myAO.find(type, criteria, parameters);
  }

  public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
    checkLock(type);
    return myAO.find(type, query);
  }

  public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
    checkLock(type);
    return myAO.create(type, params);
  }

  public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
    checkLock(type);
    return myAO.get(type, key);
  }

  public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
    checkLock(type);
    return myAO.create(type, params);
  }

  public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
    checkLock(type);
    return myAO.deleteWithSQL(type, criteria, parameters);
  }

  public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> streamCallback) {
    checkLock(type);
    myAO.stream(type, streamCallback);
  }

  public <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
    checkLock(type);
    return myAO.get(type, keys);
  }

  public <T extends RawEntity<K>, K> T[] find(Class<T> type, String field, Query query) {
    checkLock(type);
    return myAO.find(type, field, query);
  }

  public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
    checkLock(type);
    return myAO.find(type);
  }
}
