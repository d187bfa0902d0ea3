/*
 * Parses a successful response body as a JSON array and returns its elements as a list of
 * MapObject. FACTORY creates one handler per authorisation URI generator.
 */
package com.almworks.structure.pages.handler;

import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.pages.ConfluenceResponse;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.AuthorisationURIGenerator;
import com.atlassian.sal.api.net.ResponseException;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapObjectListHandler extends BaseHandler<List<MapObject>> {
  private static final Logger logger = LoggerFactory.getLogger(MapObjectListHandler.class);

  public MapObjectListHandler(@NotNull AuthorisationURIGenerator uriGenerator) {
    super(uriGenerator);
  }

  @Override
  @NotNull
  public ConfluenceResponse<List<MapObject>> getResult(@NotNull String body) throws ResponseException {
    // A body that is not a JSON array, such as a single object "{}", lands in the catch below and
    // yields an ok response with an empty list. Callers therefore see the same result as for "[]",
    // with only a debug log to tell them apart.
    try {
      return ConfluenceResponse.ok(MapObject.transform(new JSONArray(body), MapObject.MAP_OBJECT_ARRAY_EXTRACTOR));
    } catch (JSONException e) {
      logger.debug("Cannot parse response as array", e);
      return ConfluenceResponse.ok(Collections.emptyList());
    }
  }

  /**
   * The anonymous factory keeps no state, so this one shared instance serves every caller.
   */
  public static final ResponseHandlerFactory<List<MapObject>> FACTORY = new ResponseHandlerFactory<List<MapObject>>() {
    @Override
    @NotNull
    public ApplicationLinkResponseHandler<ConfluenceResponse<List<MapObject>>> getHandler(@NotNull AuthorisationURIGenerator uriGenerator)
    {
      return new MapObjectListHandler(uriGenerator);
    }
  };
}
