/*
 * Parses a successful response body as a JSON object and wraps it in a MapObject. The constructor
 * is private, so instances come only from FACTORY. HTTP_ERROR_TO_DISPLAY_MESSAGE turns an HTTP
 * error into text meant for display.
 */
package com.almworks.structure.pages.handler;

import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.pages.ConfluenceResponse;
import com.almworks.structure.pages.error.ConfluenceBaseError;
import com.almworks.structure.pages.error.ConfluenceHttpError;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.AuthorisationURIGenerator;
import com.atlassian.sal.api.net.ResponseException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RestResponseHandler extends BaseHandler<MapObject> {
  public static final ResponseHandlerFactory<MapObject> FACTORY = new ResponseHandlerFactory<MapObject>() {
    @Override
    @NotNull
    public ApplicationLinkResponseHandler<ConfluenceResponse<MapObject>> getHandler(@NotNull AuthorisationURIGenerator uriGenerator) {
      return new RestResponseHandler(uriGenerator);
    }
  };

  public static final La<ConfluenceHttpError, String> HTTP_ERROR_TO_DISPLAY_MESSAGE = new La<ConfluenceHttpError, String>() {
    @Override
    public String la(ConfluenceHttpError confluenceHttpError) {
      // Prefers the "message" field of the parsed error body. When there is no parsed entity, or
      // it has no such field, the error's own message is passed to nnv as the fallback.
      String message = confluenceHttpError.getEntity() == null ? null : confluenceHttpError.getEntity().getString("message");
      return StructureUtil.nnv(message, confluenceHttpError.getMessage());
    }
  };

  private RestResponseHandler(@NotNull AuthorisationURIGenerator uriGenerator) {
    super(uriGenerator);
  }

  @Override
  @NotNull
  public ConfluenceResponse<MapObject> getResult(@NotNull String body) throws ResponseException {
    Map<String, Object> map = StructureUtil.fromJson(body, Map.class);
    // A null parse result becomes an error response rather than an ok response with an empty map.
    if (map == null)
      return ConfluenceResponse.error(new ConfluenceBaseError("Cannot parse response"));
    return ConfluenceResponse.ok(new MapObject(map));
  }
}
