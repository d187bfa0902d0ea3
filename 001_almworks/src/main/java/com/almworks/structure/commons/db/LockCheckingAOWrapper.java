/*
 * Puts a lock check in front of each public ActiveObjects operation and then passes the call to
 * the wrapped ActiveObjects instance unchanged. Each check first blocks until the initializer
 * reports completion and then reads the shared lock. Calls that name an entity type still run
 * while locked if that type carries the SystemEntity annotation. Calls with no entity type
 * (migration, flushing and transactions) are refused whenever the lock is held.
 */
package com.almworks.structure.commons.db;

import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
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

  /**
   * Reads the lock directly without waiting for initialization, so it can answer before the
   * initializer has finished.
   */
  boolean isLocked() {
    return myAOLock.isLocked();
  }

  /**
   * Waiting for initialization comes before reading the lock, so the lock state is never checked
   * while startup is still in progress. For example, a locked AO with a type annotated with
   * SystemEntity passes, while any other type throws with its simple name in the message.
   */
  void checkLock(@NotNull Class<? extends RawEntity<?>> type) {
    myInitializer.awaitInitialization();
    if (myAOLock.isLocked() && !type.isAnnotationPresent(SystemEntity.class))
      throw new StructureStoppedException("ActiveObjects: " + type.getSimpleName());
  }

  /**
   * Has no SystemEntity exemption, because these operations are not tied to one entity type.
   */
  void checkLock() {
    myInitializer.awaitInitialization();
    if (myAOLock.isLocked()) throw new StructureStoppedException("ActiveObjects");
  }

  public void migrate(Class<? extends RawEntity<?>>... entities) {
    checkLock();
    myAO.migrate(entities);
  }

  public void migrateDestructively(Class<? extends RawEntity<?>>... entities) {
    checkLock();
    myAO.migrateDestructively(entities);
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
   * The type argument is used only for the lock check. The entities array goes to ActiveObjects
   * unchanged.
   */
  public <T extends RawEntity<?>> void delete(Class<T> type, T[] entities) {
    checkLock(type);
    myAO.delete(entities);
  }

  /**
   * The lock is checked once before the callback starts. Work inside the callback is not checked
   * again if the lock changes during the transaction.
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

  public <T extends RawEntity<K>, K> T[] findWithSQL(Class<T> type, String keyField, String sql, Object... params) {
    checkLock(type);
    return myAO.findWithSQL(type, keyField, sql, params);
  }

  /**
   * Like every typed operation here, a locked non-system type throws StructureStoppedException
   * before any query reaches the database.
   */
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
