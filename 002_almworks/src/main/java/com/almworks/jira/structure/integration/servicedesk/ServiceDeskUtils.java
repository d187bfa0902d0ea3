package com.almworks.jira.structure.integration.servicedesk;

import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import java.lang.reflect.Method;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads of the service desk's keys that its public API does not offer: the key of a portal and of a request type, as
 * the service desk's own objects give them ({@code getKey()}, called by reflection). A key that cannot be read is
 * absent.
 */
class ServiceDeskUtils {
  @NotNull
  static Optional<String> unsafeReadPortalKey(@Nullable Portal portal) {
    return readKey(portal);
  }

  @NotNull
  static String unsafeReadRequestTypeKey(@Nullable RequestType type) {
    // A key that cannot be read becomes the empty string, never null.
    return readKey(type).orElse("");
  }

  @NotNull
  private static Optional<String> readKey(@Nullable Object object) {
    // Null gives no key, without any reflection.
    if (object == null) return Optional.empty();
    try {
      // Only a public getKey() of the runtime class; any failure, including an exception thrown by
      // getKey itself, gives no key.
      Method getKey = object.getClass().getMethod("getKey");
      Object key = getKey.invoke(object);
      // A key that is not a String is given by its toString().
      return key == null ? Optional.empty() : Optional.of(key.toString());
    } catch (ReflectiveOperationException | RuntimeException e) {
      return Optional.empty();
    }
  }
}
