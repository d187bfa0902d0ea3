package com.almworks.structure.gantt.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.rest.AsyncAwareResource;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto;
import com.almworks.structure.gantt.services.Result;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

/**
 * A REST resource of the add-on: the main plug-in's helper and the add-on's licence; requests run as jobs wait as
 * long as the main plug-in's (dark feature {@code structure.rest.async.timeout}, 3 seconds).
 */
public abstract class AbstractGanttResource extends AsyncAwareResource {
  protected final GanttLicenseManager myLicenseManager;

  public AbstractGanttResource(StructurePluginHelper helper, GanttLicenseManager licenseManager) {
    super(helper);
    myLicenseManager = licenseManager;
  }

  @Override
  protected long getRestAsyncTimeout() {
    // Read on each call, in milliseconds. The default is 3 seconds, which is 3000 ms.
    return DarkFeatures.getLong("structure.rest.async.timeout", TimeUnit.SECONDS.toMillis(3));
  }

  /**
   * Ends the request with the not-licensed answer unless the add-on is licensed.
   */
  protected void checkLicensed() throws ErrorResponseException {
    // Throws instead of returning, so callers need no branch. The thrown response carries the
    // not-licensed error.
    if (!myLicenseManager.isLicensed()) throw new ErrorResponseException(notLicensedResponse());
  }

  /**
   * An error of type NOT_LICENSED, sent with status 200 as the add-on's other answers to an unlicensed request.
   */
  protected Response notLicensedResponse() {
    // Sent with status 200 and an error body. The client tells it apart by the NOT_LICENSED type,
    // not by the status.
    return ok(RestGanttErrorDto.error(Result.ErrorType.NOT_LICENSED, myHelper.getI18n().getText("s.gantt.license.invalid"), null));
  }
}
