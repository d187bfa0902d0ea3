package com.almworks.jira.structure.structure;

import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The permissions column of the structure table (kept since the 2.x storage): a JSON object with the encoded rules
 * ({@link PermissionRule#encodePermissions}) and the flag that editing needs edit permission on the parent issue.
 */
public class V2StructurePermissions {
  private static final String RULES = "rules";
  private static final String REQUIRE_EDIT_ON_PARENT = "requireEditOnParent";

  @NotNull
  public final List<PermissionRule> permissions;
  public final boolean editRequiresParentIssuePermission;

  private V2StructurePermissions(@NotNull List<PermissionRule> permissions, boolean editRequiresParentIssuePermission) {
    this.permissions = permissions;
    this.editRequiresParentIssuePermission = editRequiresParentIssuePermission;
  }

  @NotNull
  public static String encodePermissionsPre60(@Nullable List<PermissionRule> permissions, boolean editRequiresParentIssuePermission) {
    Map<String, Object> json = new LinkedHashMap<>();
    // A LinkedHashMap keeps "rules" ahead of the flag in the JSON text.
    json.put(RULES, PermissionRule.encodePermissions(permissions));
    json.put(REQUIRE_EDIT_ON_PARENT, editRequiresParentIssuePermission);
    return StructureUtil.toJson(json);
  }

  /**
   * An empty column gives no rules.
   * @throws ParseException when the column or a rule in it cannot be read
   */
  @NotNull
  public static V2StructurePermissions decode(@Nullable String json) throws ParseException {
    // A null or blank column gives no rules and a false flag, not an error.
    if (json == null || json.trim().isEmpty()) return new V2StructurePermissions(Collections.emptyList(), false);
    Map<String, Object> map;
    try {
      map = StructureUtil.fromJson(json);
    } catch (RuntimeException e) {
      throw new ParseException("cannot read structure permissions " + json + ": " + e, 0);
    }
    if (map == null) throw new ParseException("cannot read structure permissions " + json, 0);
    Object rules = map.get(RULES);
    // The rules value is turned back into text for decodePermissions. A missing key passes null.
    List<PermissionRule> permissions = PermissionRule.decodePermissions(rules == null ? null : String.valueOf(rules));
    // Only a JSON boolean true sets the flag. A missing key or the string "true" reads as false.
    return new V2StructurePermissions(permissions, Boolean.TRUE.equals(map.get(REQUIRE_EDIT_ON_PARENT)));
  }
}
