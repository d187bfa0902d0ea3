/*
 * Base class for structure synchronizers, holding the StructureManager and StructureHelper given
 * to the constructor and a module descriptor supplied later through init. Subclasses get shared
 * helpers: the source forest is read from the manager and then filtered by the helper to issues
 * the current user may see, edit rights are checked for the helper's logged-in user, and issues
 * are looked up with failures logged and turned into null. Parameters are serialized to bytes and
 * back while the thread's context class loader points at the subclass's loader. The listening and
 * form-default hooks are empty, so subclasses override only those they use.
 */
package com.almworks.jira.structure.ext.sync;

import com.almworks.jira.structure.api.Forest;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.model2.permissions.StructurePermissionLevel;
import com.almworks.jira.structure.services.StructureHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.MutableIssue;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSynchronizer implements StructureSynchronizer {
  protected static final Logger logger = LoggerFactory.getLogger(AbstractSynchronizer.class);

  protected final StructureManager myStructureManager;
  protected final StructureHelper myHelper;
  /**
   * Null until init runs; both accessors are synchronized, so a descriptor set on one thread is
   * seen by later readers on another.
   */
  private StructureSynchronizerModuleDescriptor myDescriptor;

  public AbstractSynchronizer(StructureManager structureManager, StructureHelper helper) {
    myStructureManager = structureManager;
    myHelper = helper;
  }

  public synchronized void init(StructureSynchronizerModuleDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @Override
  public synchronized StructureSynchronizerModuleDescriptor getDescriptor() {
    return myDescriptor;
  }

  protected String getText(String key, Object... parameters) {
    // Dereferences the descriptor, so init must have been called before any text lookup.
    return getDescriptor().getI18nBean().getText(key, parameters);
  }

  /**
   * Returns null both for null input and for a wrong type (the latter with a warning), so callers
   * cannot tell the two apart from the result alone.
   */
  protected <T> T castParameters(Object p, Class<T> paramsClass) {
    if (p == null)
      return null;
    if (!paramsClass.isInstance(p)) {
      logger.warn(this + ": params of class " + p.getClass().getName() + " are not acceptable");
      return null;
    }
    return paramsClass.cast(p);
  }

  @Override
  public void startListening(SyncInstance instance, SyncController controller) {
  }

  @Override
  public void stopListening(SyncInstance instance) {
  }

  @Override
  public void addDefaultFormParameters(Map<String,Object> params) {
  }

  /**
   * Returns null when the manager throws StructureException for the structure id; callers must
   * handle a null forest.
   */
  protected Forest getSourceForest(SyncInstance instance) {
    try {
      Forest forest = myStructureManager.getForest(instance.getStructureId());
      return myHelper.filterForestForCurrentUser(forest);
    } catch (StructureException e) {
      logger.warn(this + " cannot resync: no structure " + instance.getStructureId());
      return null;
    }
  }

  @Override
  public byte[] storeParameters(Object parameters) {
    if (parameters == null) return null;
    // Subclasses whose parameters are not Serializable must override both storeParameters and
    // restoreParameters.
    if (!(parameters instanceof Serializable))
      throw new UnsupportedOperationException("synchronizer " + getClass() + " uses non-serializable parameters, must define storeParameters() and restoreParameters()");
    Thread thread = Thread.currentThread();
    ClassLoader loaderBackup = thread.getContextClassLoader();
    // getClass() is the runtime subclass, so its loader is in effect during the call; the finally
    // block puts the caller's loader back even when serialization throws.
    thread.setContextClassLoader(getClass().getClassLoader());
    try {
      return Util.objectToBytes((Serializable) parameters);
    } finally {
      thread.setContextClassLoader(loaderBackup);
    }
  }

  @Override
  public Object restoreParameters(byte[] data) throws IOException {
    // Null bytes give null parameters, matching storeParameters, which turns null parameters into
    // null bytes.
    if (data == null) return null;
    Thread thread = Thread.currentThread();
    ClassLoader loaderBackup = thread.getContextClassLoader();
    thread.setContextClassLoader(getClass().getClassLoader());
    try {
      return Util.bytesToObject(data, Serializable.class);
    } finally {
      thread.setContextClassLoader(loaderBackup);
    }
  }

  protected boolean verifyStructureEditPermissions(long structureId) {
    // Checks the helper's current logged-in user, not a user stored with the sync instance.
    boolean r = myStructureManager.isAccessible(structureId, myHelper.getUser(), StructurePermissionLevel.EDIT);
    if (!r)
      logger.warn(this + " could not sync structure " + structureId + ": user " + myHelper.getUser() + " does not have edit permissions");
    return r;
  }

  /**
   * Any exception from the issue manager is logged and returns null, the same value callers get
   * for an issue that is not found.
   */
  protected MutableIssue getIssue(long issueId) {
    MutableIssue issueObject = null;
    try {
      issueObject = myHelper.getIssueManager().getIssueObject(issueId);
    } catch (Exception e) {
      logger.warn("cannot retrieve issue " + issueId + ": " + e);
    }
    return issueObject;
  }

  protected MutableIssue getIssue(String key) {
    MutableIssue issueObject = null;
    try {
      issueObject = myHelper.getIssueManager().getIssueObject(key);
    } catch (Exception e) {
      logger.warn("cannot retrieve issue " + key + ": " + e);
    }
    return issueObject;
  }

  public StructureHelper getHelper() {
    return myHelper;
  }

  public StructureManager getStructureManager() {
    return myStructureManager;
  }

  /**
   * Lookup failures are swallowed: issue 10000 with key ABC-1 prints "(ABC-1 10000)", and
   * "(10000)" when the issue cannot be loaded.
   */
  protected String issueDebug(Long issue) {
    if (issue == null) return "null";
    StringBuilder r = new StringBuilder("(");
    MutableIssue issueObject = null;
    try {
      issueObject = myHelper.getIssueManager().getIssueObject(issue);
    } catch (Exception e) {}
    if (issueObject != null) {
      r.append(issueObject.getKey()).append(' ');
    }
    r.append(issue);
    r.append(')');
    return r.toString();
  }
}
