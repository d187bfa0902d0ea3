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

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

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

  @XmlElement
  public Boolean readOnly;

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

  @XmlElement
  public Boolean editRequiresParentIssuePermission;

  @XmlElementWrapper(name = "permissions")
  @XmlElement(name = "permission")
  public List<RestPermissionRule> permissions;

  @XmlElement
  public String owner;

  @XmlElement
  public Boolean isArchived;

  /**
   * Returns null when the structure is null or the current user cannot view it; every optional
   * flag is left unset.
   */
  @Nullable
  public static RestStructure fromStructure(Structure structure) {
    // default values are false
    return fromStructure(structure, false, false, false, false, false, false, null);
  }

  /**
   * Boolean flags are set to true or left null, never set to false, so false values are left out
   * of the serialized output; isArchived is the exception and is always filled.
   */
  @Nullable
  public static RestStructure fromStructure(
    Structure structure, boolean withPermissions, boolean withOwner, boolean canBrowseUsers,
    boolean generatorConfigurationAllowed, boolean effectorConfigurationAllowed, boolean effectorExecutionAllowed,
    String descriptionHtml)
  {
    if (structure == null)
      return null;
    PermissionLevel perm = structure.getEffectivePermission();
    // Callers such as Seq.fromStructures rely on null here to drop structures the user cannot see.
    if (!perm.includes(PermissionLevel.VIEW))
      return null;

    RestStructure rest = new RestStructure();
    rest.id = structure.getId();
    rest.name = structure.getName();
    rest.description = structure.getDescription();

    if (structure.isEditRequiresParentIssuePermission()) {
      rest.editRequiresParentIssuePermission = true;
    }

    // Archived structures are reported read-only even to users with edit permission, but editable
    // still follows permission alone.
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

    // Permission rules are exposed only to structure admins, even when the caller asks for them.
    if (withPermissions && perm.includes(PermissionLevel.ADMIN)) {
      List<RestPermissionRule> restRules = new ArrayList<>();
      for (PermissionRule rule : structure.getPermissions()) {
        restRules.add(RestPermissionRule.fromRuleObject(rule));
      }
      rest.permissions = restRules;
    }

    if (withOwner) {
      ApplicationUser owner = structure.getOwner();
      // Without the right to browse users, the owner is shown only to the owner themself; an unset
      // owner stays null either way.
      if (canBrowseUsers || CommonUtil.isSameUser(StructureAuth.getUser(), owner))
        rest.owner = owner == null ? null : new PermissionSubject.JiraUser(owner.getKey()).toEncodedString();
    }

    rest.isArchived = structure.isArchived();

    rest.descriptionHtml = descriptionHtml;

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
    // Maps both a missing structure and an invisible one to the same error, so callers cannot tell
    // the two apart.
    RestStructure restStructure =
      fromStructure(
        structure, withPermissions, withOwner, canBrowseUsers, generatorConfigurationAllowed,
        effectorConfigurationAllowed, effectorExecutionAllowed, descriptionHtml);
    if (restStructure == null) {
      throw new StructureException(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    } else {
      return restStructure;
    }
  }

  /**
   * Applies only the fields the client sent: null means "leave unchanged", while an empty name is
   * rejected even when the name is optional.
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
    // A non-null list replaces all rules, so an empty list clears them; null entries are skipped
    // instead of rejected.
    if (permissions != null) {
      List<PermissionRule> rules = new ArrayList<>();
      for (RestPermissionRule rule : permissions) {
        if (rule != null)
          rules.add(rule.toRuleObject());
      }
      structure.setPermissions(rules);
    }
  }

  @Override
  public String toString() {
    return "RestStructure{" +
      "id=" + id +
      ", name='" + name + '\'' +
      ", description='" + description + '\'' +
      ", readOnly=" + readOnly +
      ", editRequiresParentIssuePermission=" + editRequiresParentIssuePermission +
      ", permissions=" + StringUtils.join(permissions, "  \n") +
      ", owner='" + owner + '\'' +
      ", isArchived='" + isArchived + '\'' +
      '}';
  }

  @XmlRootElement(name = "structureList")
  public static class Seq {
    @XmlElementWrapper(name = "structures")
    @XmlElement(name = "structure")
    public List<RestStructure> structures;

    @XmlElement
    public Boolean haveMore;

    public Seq() {
    }

    public Seq(List<RestStructure> structures) {
      this.structures = structures;
    }

    /**
     * Leaves haveMore null and all configuration flags false.
     */
    public static Seq fromStructures(Iterable<Structure> structures) {
      return fromStructures(structures, null, false, false, false, null, null, null);
    }

    public static Seq fromStructures(
      Iterable<Structure> structures, Boolean haveMore, boolean withPermissions, boolean withOwner,
      boolean canBrowseUsers, Function<Structure, Boolean> generatorConfigurationAllowed,
      Function<Structure, Boolean> effectorConfigurationAllowed, Function<Structure, Boolean> effectorExecutionAllowed)
    {
      Seq seq = new Seq();
      seq.structures = new ArrayList<>();
      // A null iterable gives an empty list, never a null one; structures the user cannot view are
      // left out.
      if (structures != null)
        for (Structure s : structures) {
          RestStructure restStructure =
            RestStructure
              .fromStructure(
                s, withPermissions, withOwner, canBrowseUsers,
                generatorConfigurationAllowed != null && generatorConfigurationAllowed.apply(s),
                effectorConfigurationAllowed != null && effectorConfigurationAllowed.apply(s),
                effectorExecutionAllowed != null && effectorExecutionAllowed.apply(s),
                null);
          if (restStructure != null) {
            seq.structures.add(restStructure);
          }
        }
      seq.haveMore = haveMore;
      return seq;
    }
  }

  public static final La<Structure, RestStructure> REST_FROM_STRUCTURE = new La<Structure, RestStructure>() {
    @Override
    public RestStructure la(Structure argument) {
      return argument == null ? null : RestStructure.fromStructure(argument);
    }
  };
}
