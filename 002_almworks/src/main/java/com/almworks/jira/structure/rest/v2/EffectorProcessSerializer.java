/*
 * Turns stored effector process records into REST objects, one per record and in input order. Each
 * record is filled from its own fields plus lookups: the user by key, live progress from the
 * process handle manager, the structure at view permission, and effector names through the
 * extension service. A failed lookup gives a default value and the conversion continues: a missing
 * handle gives zero progress, and an unreadable structure gives its id without a name.
 * createRestProcess sends a single record through the same list path.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effector.instance.EffectorInstance;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.EffectorProcessParameters;
import com.almworks.jira.structure.effector.EffectorUIUtil;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v2.data.RestEffectorProcess;
import com.almworks.jira.structure.rest.v2.data.RestEffectorProcessStatus;
import com.almworks.structure.commons.rest.data.RestUser;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes {@link EffectorProcess} to {@link RestEffectorProcess}.
 */
public class EffectorProcessSerializer {
  private static final Logger logger = LoggerFactory.getLogger(EffectorProcessSerializer.class);

  private final DateTimeFormatter myDateTimeFormatter;
  private final ProcessHandleManager myProcessHandleManager;
  private final StructureManager myStructureManager;
  private final ExtensionService myExtensionService;
  private final StructurePluginHelper myHelper;

  public EffectorProcessSerializer(DateTimeFormatter dateTimeFormatter, ProcessHandleManager processHandleManager, StructureManager structureManager, ExtensionService extensionService, StructurePluginHelper helper) {
    myDateTimeFormatter = dateTimeFormatter;
    myProcessHandleManager = processHandleManager;
    myStructureManager = structureManager;
    myExtensionService = extensionService;
    myHelper = helper;
  }

  /**
   * Converts {@link EffectorProcess} to {@link RestEffectorProcess}es
   * @param records {@link EffectorProcess} objects to convert
   */
  public List<RestEffectorProcess> createRestProcesses(List<EffectorProcess> records) {
    // Each record is mapped on its own, so the output has the input's size and order, and an empty
    // list gives an empty list.
    return records.stream().map(
      process -> {
        RestEffectorProcess restProcess = new RestEffectorProcess();
        restProcess.processId = process.getId();
        restProcess.userKey = process.getUserKey();
        restProcess.user = getUser(process);
        // A record with no start or finish time gets an empty string here, not null; formatDate
        // makes that choice.
        restProcess.started = formatDate(process.getStartTime());
        restProcess.status = getStatus(process);
        restProcess.finished = formatDate(process.getFinishTime());
        restProcess.structure = getStructure(process);
        restProcess.effectors = getEffectors(process);
        restProcess.revertedProcessId = process.getRevertedProcessId();
        return restProcess;
      }
    ).collect(Collectors.toList());
  }

  /**
   * The single-record call goes through the batch method so both build identical output; get(0) is
   * the only element of that one-element result.
   */
  public RestEffectorProcess createRestProcess(EffectorProcess record) {
    return createRestProcesses(Collections.singletonList(record)).get(0);
  }

  private RestUser getUser(EffectorProcess process) {
    // The user lookup only decides null versus non-null: if the key matches no user, user is null
    // while userKey above still carries the raw key. The REST user is built from the key, relative
    // to the currently authenticated user.
    ApplicationUser user = StructureUtil.getUserByKey(process.getUserKey());
    return user == null ? null : RestUser.fromUserKey(process.getUserKey(), StructureAuth.getUser(), myHelper);
  }

  private RestEffectorProcessStatus getStatus(EffectorProcess process) {
    // The status value comes from the stored record, while percent complete and the cancelled flag
    // come from the live process handle.
    ProcessHandle handle = (ProcessHandle) myProcessHandleManager.getInfo(process.getProcessHandleId());
    if (handle == null) {
      String message = String.format("Cannot find process handle #%s", process.getProcessHandleId());
      logger.warn(message);
      // If no handle is found under the id, a warning is logged and the stored status is reported
      // as 0 percent and not cancelled.
      return new RestEffectorProcessStatus(process.getStatus(), 0, false);
    }
    return new RestEffectorProcessStatus(process.getStatus(), handle.getPercentComplete(), handle.isCancelled());
  }

  private String formatDate(Long millis) {
    // For example, a null millis gives "" and any other value is formatted through the configured
    // date formatter.
    return millis == null ? "" : myDateTimeFormatter.format(new Date(millis));
  }

  private RestEffectorProcess.RestStructureInfo getStructure(EffectorProcess process) {
    // If the process parameters carry no structure id, the process reports no structure at all
    // (null).
    Long id = EffectorProcessParameters.getStructureId(process);
    if (id == null) {
      return null;
    }
    try {
      // The lookup requires VIEW permission for the current user. On a StructureException the id
      // is still returned with a null name, and the failure is logged only at debug level.
      Structure structure = myStructureManager.getStructure(id, PermissionLevel.VIEW);
      return new RestEffectorProcess.RestStructureInfo(structure.getId(), structure.getName());
    } catch (StructureException e) {
      logger.debug("Can't get structure #{}. Reason: {}", id, e.getMessage());
      return new RestEffectorProcess.RestStructureInfo(id, null);
    }
  }

  private List<RestEffectorProcess.RestEffectorInfo> getEffectors(EffectorProcess process) {
    // A non-null instance list gives one entry per instance. Otherwise the process is treated as
    // one-off and gives one entry with a null id, or an empty list if no name can be found.
    List<EffectorInstance> instances = EffectorProcessParameters.getEffectorInstances(process);
    if (instances != null) {
      return instances.stream().map(this::getEffectorInfo).collect(Collectors.toList());
    }

    // one-off process case so get name from the extension
    String name = EffectorUIUtil.getOneOffProcessName(process, myExtensionService);
    return name == null ? Collections.emptyList() : Collections.singletonList(
      new RestEffectorProcess.RestEffectorInfo(null, name)
    );
  }

  @NotNull
  private RestEffectorProcess.RestEffectorInfo getEffectorInfo(@NotNull EffectorInstance effector) {
    // The display name is resolved from the instance's module key and parameters through the
    // extension service.
    String name = EffectorUIUtil.getEffectorName(myExtensionService, effector.getModuleKey(), effector.getParameters());
    return new RestEffectorProcess.RestEffectorInfo(effector.getId(), name);
  }
}
