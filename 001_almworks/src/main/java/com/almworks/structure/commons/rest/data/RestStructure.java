/*
 * Carries a structure in REST replies and requests, shaped by JAXB annotations or, through the
 * RestStructureJson subclass, by Jackson. fromStructure reads a Structure and the current user's
 * effective permission on it, returning null for a null or unviewable structure; fromStructureNN
 * wraps it and throws instead. Most flags are set to true or left null, so a missing flag reads as
 * false, while isArchived is always filled. fillStructure goes the other way, copying the non-null
 * fields of a request body onto a Structure. REST_FROM_STRUCTURE exposes the shortest
 * fromStructure overload as a function object.
 */
package com.almworks.structure.commons.rest.data;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.rest.InvalidDataException;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "structure")
public class RestStructure {
  @XmlElement
  public Long id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;

  @XmlElement
  public String descriptionHtml;

  /**
   * True when the structure is archived or the effective permission is below EDIT; otherwise left
   * null.
   */
  @XmlElement
  public Boolean readOnly;

  /**
   * This and the two effector flags come straight from the caller's booleans, not from the
   * structure itself.
   */
  @XmlElement
  public Boolean generatorConfigurationAllowed;
  @XmlElement
  public Boolean effectorConfigurationAllowed;
  @XmlElement
  public Boolean effectorExecutionAllowed;

  /**
   * subject has admin permission on the structure.
   */
  @XmlElement
  public Boolean adminable;

  /**
   * can perform edits in the structure
   */
  @XmlElement
  public Boolean editable;

  /**
   * Set only when the structure requires it on output; on input a non-null value is written back
   * by fillStructure.
   */
  @XmlElement
  public Boolean editRequiresParentIssuePermission;

  /**
   * Filled on output only when permissions were requested and the user has ADMIN; on input a
   * non-null list replaces all of the structure's rules.
   */
  @XmlElementWrapper(name = "permissions")
  @XmlElement(name = "permission")
  public List<RestPermissionRule> permissions;

  /**
   * The owner as an encoded JiraUser subject string, filled only for callers allowed to see it.
   */
  @XmlElement
  public String owner;

  @XmlElement
  public Boolean isArchived;

  /**
   * The current user has the structure among their favorites.
   */
  @XmlElement
  public Boolean favorite;

  /**
   * Shortest form: no permissions, owner, configuration flags, description HTML or favorite, and
   * the XML shape.
   */
  @Nullable
  public static RestStructure fromStructure(Structure structure) {
    // default values are false
    return fromStructure(structure, false, false, false, false, false, false, null);
  }

  @Nullable
  public static RestStructure fromStructure(
    Structure structure, boolean withPermissions, boolean withOwner, boolean canBrowseUsers,
    boolean generatorConfigurationAllowed, boolean effectorConfigurationAllowed, boolean effectorExecutionAllowed,
    String descriptionHtml)
  {
    // Leaves favorite unset and uses the XML shape.
    return fromStructure(structure, withPermissions, withOwner, canBrowseUsers, generatorConfigurationAllowed,
      effectorConfigurationAllowed, effectorExecutionAllowed, descriptionHtml, false, SerializationFormat.XML);
  }

  /**
   * As above, with the favorite flag (set true or left null) and the object shaped for the response format:
   * {@link RestStructureJson} for JSON.
   */
  @Nullable
  public static RestStructure fromStructure(
    Structure structure, boolean withPermissions, boolean withOwner, boolean canBrowseUsers,
    boolean generatorConfigurationAllowed, boolean effectorConfigurationAllowed, boolean effectorExecutionAllowed,
    String descriptionHtml, boolean favorite, SerializationFormat format)
  {
    // A null structure and one the user cannot view both give null, so callers cannot tell the two
    // apart from the result.
    if (structure == null)
      return null;
    PermissionLevel perm = structure.getEffectivePermission();
    if (!perm.includes(PermissionLevel.VIEW))
      return null;

    // The JSON subclass is chosen so Jackson writes the permission rules as the single
    // "permissions" array.
    RestStructure rest = format == SerializationFormat.JSON ? new RestStructureJson() : new RestStructure();
    rest.id = structure.getId();
    rest.name = structure.getName();
    rest.description = structure.getDescription();

    if (structure.isEditRequiresParentIssuePermission()) {
      rest.editRequiresParentIssuePermission = true;
    }

    // An archived structure is read-only even with EDIT permission, yet the EDIT check below still
    // sets editable, so both flags can be true together.
    if (structure.isArchived() || !perm.includes(PermissionLevel.EDIT)) {
      rest.readOnly = true;
    }

    if (generatorConfigurationAllowed) {
      rest.generatorConfigurationAllowed = true;
    }

    if (effectorConfigurationAllowed) {
      rest.effectorConfigurationAllowed = true;
    }

    if (effectorExecutionAllowed) {
      rest.effectorExecutionAllowed = true;
    }

    if (perm.includes(PermissionLevel.ADMIN))
      rest.adminable = true;

    if (perm.includes(PermissionLevel.EDIT))
      rest.editable = true;

    // Rules are exposed only to structure admins; withPermissions alone is not enough.
    if (withPermissions && perm.includes(PermissionLevel.ADMIN)) {
      List<RestPermissionRule> restRules = new ArrayList<>();
      for (PermissionRule rule : structure.getPermissions()) {
        restRules.add(RestPermissionRule.fromRuleObject(rule));
      }
      rest.permissions = restRules;
    }

    if (withOwner) {
      ApplicationUser owner = structure.getOwner();
      // The owner is shown to users who may browse users or who are the owner; otherwise the field
      // stays null. A null owner yields a null field.
      if (canBrowseUsers || CommonUtil.isSameUser(StructureAuth.getUser(), owner))
        rest.owner = owner == null ? null : new PermissionSubject.JiraUser(owner.getKey()).toEncodedString();
    }

    rest.isArchived = structure.isArchived();

    // Passed through as given and may be null.
    rest.descriptionHtml = descriptionHtml;

    if (favorite)
      rest.favorite = true;

    return rest;
  }

  @NotNull
  public static RestStructure fromStructureNN(Structure structure) throws StructureException {
    return fromStructureNN(structure, false, false, false, false, false, false, null);
  }

  @NotNull
  public static RestStructure fromStructureNN(
    Structure structure, boolean withPermissions, boolean withOwner, boolean canBrowseUsers,
    boolean generatorConfigurationAllowed, boolean effectorConfigurationAllowed, boolean effectorExecutionAllowed,
    String descriptionHtml)
    throws StructureException
  {
    return fromStructureNN(structure, withPermissions, withOwner, canBrowseUsers, generatorConfigurationAllowed,
      effectorConfigurationAllowed, effectorExecutionAllowed, descriptionHtml, false, SerializationFormat.XML);
  }

  @NotNull
  public static RestStructure fromStructureNN(
    Structure structure, boolean withPermissions, boolean withOwner, boolean canBrowseUsers,
    boolean generatorConfigurationAllowed, boolean effectorConfigurationAllowed, boolean effectorExecutionAllowed,
    String descriptionHtml, boolean favorite, SerializationFormat format)
    throws StructureException
  {
    RestStructure restStructure =
      fromStructure(
        structure, withPermissions, withOwner, canBrowseUsers, generatorConfigurationAllowed,
        effectorConfigurationAllowed, effectorExecutionAllowed, descriptionHtml, favorite, format);
    // Both a missing structure and one without VIEW permission end in this one error.
    if (restStructure == null) {
      throw new StructureException(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    } else {
      return restStructure;
    }
  }

  /**
   * Validation runs before any setter, so a rejected name leaves the structure unchanged. A null
   * name means "keep the current one" unless mandatoryName is set, but an empty name is always
   * rejected. Null description and null edit flag are likewise skipped.
   */
  public void fillStructure(Structure structure, boolean mandatoryName) throws StructureException, InvalidDataException {
    if (mandatoryName && name == null) {
      throw new InvalidDataException("Name is required");
    }
    if (name != null && name.isEmpty()) {
      throw new InvalidDataException("Name cannot be empty");
    }
    if (name != null)
      structure.setName(name);
    if (description != null)
      structure.setDescription(description);
    if (editRequiresParentIssuePermission != null) {
      structure.setEditRequiresParentIssuePermission(editRequiresParentIssuePermission);
    }
    if (permissions != null) {
      List<PermissionRule> rules = new ArrayList<>();
      // Null entries in the list are skipped rather than rejected; an empty list passes an empty
      // rule list to the structure.
      for (RestPermissionRule rule : permissions) {
        if (rule != null)
          rules.add(rule.toRuleObject());
      }
      structure.setPermissions(rules);
    }
  }

  @Override
  public String toString() {
    // Permissions are joined with two spaces and a newline; a null list prints as "null".
    return "RestStructure{" +
      "id=" + id +
      ", name='" + name + '\'' +
      ", description='" + description + '\'' +
      ", readOnly=" + readOnly +
      ", editRequiresParentIssuePermission=" + editRequiresParentIssuePermission +
      ", permissions=" + StringUtils.join(permissions, "  \n") +
      ", owner='" + owner + '\'' +
      ", isArchived='" + isArchived + '\'' +
      ", favorite=" + favorite +
      '}';
  }

  /**
   * The JSON form: the permission rules are one array named "permissions" (the XML form wraps each rule in a
   * "permission" element inside "permissions"). Also the body of create and update requests.
   */
  @JsonIgnoreProperties("permission")
  public static class RestStructureJson extends RestStructure {
    /**
     * This getter and setter bind the inherited permissions field to the one JSON property
     * "permissions", read and written as a plain array.
     */
    @JsonProperty("permissions")
    public List<RestPermissionRule> getPermissionList() {
      return permissions;
    }

    @JsonProperty("permissions")
    public void setPermissionList(List<RestPermissionRule> permissions) {
      this.permissions = permissions;
    }
  }

  /**
   * Null in gives null out; a structure the user cannot view also maps to null through
   * fromStructure.
   */
  public static final La<Structure, RestStructure> REST_FROM_STRUCTURE = new La<Structure, RestStructure>() {
    @Override
    public RestStructure la(Structure argument) {
      return argument == null ? null : RestStructure.fromStructure(argument);
    }
  };
}
