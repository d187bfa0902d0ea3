package com.almworks.structure.confluence.macro;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Interface for functions which can parse {@link Response} entity in order to populate {@link CommonSettings}
 *
 * @param <T> {@link CommonSettings} subclass
 */
@FunctionalInterface
public interface PopulateSettingsFunction<T extends CommonSettings> {
  /**
   * May throw the listed checked exceptions or a runtime exception; the loader turns all of these
   * into the macro's not-installed error.
   */
  void populate(T settings, Response response) throws ResponseException, JsonProcessingException;
}
