package com.almworks.structure.compat.bridge;

/**
 * Bridges to wrap HttpServletRequest/Response and provide compatibility between old JavaEE workflow and
 * the new one
 */
public interface ServletBridges {

  /**
   * Throws IllegalArgumentException when the object is not a request of this implementation's
   * servlet API.
   */
  HttpRequestBridge forRequest(Object request);

  HttpResponseBridge forResponse(Object response);



}
