/*
 * Turns the forest change that StructureManager reports since a client's version into a REST
 * response. build fetches the update and tries the empty, incremental and full cases in that
 * order, storing either an empty flag or a response entity. getResponse then maps these to 204,
 * 200 or 500, so build must be called first. collectAddedIssues gathers the issues inserted by an
 * incremental update.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongCollector;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.api.forest.ForestUpdate;
import com.almworks.jira.structure.rest.data.RestForestUpdate;
import com.almworks.jira.structure.rest.data.RestFullForestUpdate;
import com.almworks.jira.structure.rest.data.RestIncrementalForestUpdate;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.crowd.embedded.api.User;

import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ForestUpdateBuilder {
  private static final Logger logger = LoggerFactory.getLogger(ForestUpdateBuilder.class);

  private final StructureManager myManager;
  private final StructurePluginHelper myHelper;
  private final User myUser;
  private ForestUpdate myUpdate;
  private long myRoot;
  private RestForestUpdate myResponseEntity;
  /**
   * True only for an empty update; the response entity then stays null.
   */
  private boolean myEmpty;

  public ForestUpdateBuilder(StructureManager manager, StructurePluginHelper helper) {
    myManager = manager;
    myHelper = helper;
    myUser = helper.getUser();
  }

  /**
   * Each create method returns false when the update is not of its kind, so exactly one applies
   * for the three known kinds. Any other kind throws a generic error, and each StructureException
   * is logged at info level and rethrown.
   */
  public ForestUpdateBuilder build(long structure, long version, long root) throws StructureException {
    try {
      myRoot = root;
      myUpdate = myManager.getForestUpdate(structure, version, root, myUser, false);
      boolean success = createEmptyResponse();
      if (!success)
        success = createIncrementalResponse();
      if (!success)
        success = createFullResponse();
      if (!success)
        throw StructureError.GENERIC_ERROR.forStructure(structure).withMessage("could not create response");
    } catch (StructureException e) {
      logger.info("forest update could not be built", e);
      throw e;
    }
    return this;
  }

  public boolean isEmpty() {
    return myEmpty;
  }

  public RestForestUpdate getResponseEntity() {
    return myResponseEntity;
  }

  public Response getResponse() {
    if (myEmpty)
      return AbstractResource.noContent();
    else if (myResponseEntity != null)
      return AbstractResource.ok(myResponseEntity);
    else {
      // Reached when build was never called or threw, since then neither the flag nor an entity is
      // set.
      logger.error(this + " failure");
      return AbstractResource.serverError();
    }
  }

  private boolean createFullResponse() {
    if (!(myUpdate instanceof ForestUpdate.Full))
      return false;
    ForestUpdate.Full fu = (ForestUpdate.Full) myUpdate;
    myResponseEntity = new RestFullForestUpdate(fu.getStructureId(), fu.getVersion(), myRoot, fu.getForest(), myHelper);
    return true;
  }

  private boolean createIncrementalResponse() {
    if (!(myUpdate instanceof ForestUpdate.Incremental))
      return false;
    ForestUpdate.Incremental iu = (ForestUpdate.Incremental) myUpdate;
    myResponseEntity = new RestIncrementalForestUpdate(iu, myHelper);
    return true;
  }

  private boolean createEmptyResponse() {
    if (!(myUpdate instanceof ForestUpdate.Empty))
      return false;
    myEmpty = true;
    return true;
  }

  /**
   * Full updates replace the whole forest; callers can use this to tell them apart from empty or
   * incremental ones.
   */
  public boolean isFullUpdate() {
    return myUpdate instanceof ForestUpdate.Full;
  }

  /**
   * Only Add operations of an incremental update contribute; other operations, full updates and
   * empty updates add nothing to the collector.
   */
  public void collectAddedIssues(LongCollector collector) {
    if (!(myUpdate instanceof ForestUpdate.Incremental))
      return;
    List<ForestOp> updates = ((ForestUpdate.Incremental) myUpdate).getUpdates();
    for (ForestOp update : updates) {
      if (update instanceof ForestOp.Add)
        collector.addAll(((ForestOp.Add)update).getAddedForest().getIssues());
    }
  }
}
