package com.almworks.structure.commons.rest.data;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.structure.commons.rest.InvalidDataException;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Reading values of the REST data classes from their transfer form.
 */
public class TransferFormat {
  /**
   * The permission level named (in any case) by the string; null for null.
   */
  public static PermissionLevel parsePermissionLevel(@Nullable String sLevel) throws InvalidDataException {
    if (sLevel == null) return null;
    for (PermissionLevel level : PermissionLevel.values()) {
      if (level.toString().equalsIgnoreCase(sLevel))
        return level;
    }
    return throwUnknownValue("level", sLevel, Arrays.stream(PermissionLevel.values()).map(String::valueOf).toArray(String[]::new));
  }

  /**
   * The level a structure search runs with: a requested level that VIEW includes is raised to VIEW, so searches
   * never use a level below VIEW, and no level asked (null) means VIEW.
   */
  public static PermissionLevel getSearchPermissionLevel(String permission) throws InvalidDataException {
    PermissionLevel requestedLevel = parsePermissionLevel(permission);
    return PermissionLevel.VIEW.includes(requestedLevel) ? PermissionLevel.VIEW : requestedLevel;
  }

  /**
   * Never returns. The generic return type lets callers write "return throwUnknownValue(...)".
   */
  public static <T> T throwUnknownValue(String field, String unknownValue, String... variants) throws InvalidDataException {
    throw new InvalidDataException(
      "Unknown " + field + " '" + unknownValue + "'." +
        " Known values for " + field + ": " + StringUtils.join(variants, ","));
  }
}
