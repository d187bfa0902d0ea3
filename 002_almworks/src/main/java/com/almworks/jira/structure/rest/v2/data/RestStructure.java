/*
 * Converts between internal Structure objects and their REST form. The fromStructure overloads
 * read a structure together with the caller's effective permission, and return null when that
 * permission is below VIEW. The optional parts, permissions and owner, are filled in only when
 * requested and permitted. fromStructureNN turns that null into a not-exists-or-not-accessible
 * error, and Seq applies fromStructure across many structures, dropping nulls. fillStructure works
 * in the other direction, copying non-null request fields onto a structure.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.permissions.PermissionRule;
import com.almworks.jira.structure.api.permissions.PermissionSubject;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.rest.v1.data.RestPermissionRule;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.InvalidDataException;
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

/**
 * Represents a Structure in REST API
 */
@XmlRootElement(name = "structure")
public class RestStructure {
  @XmlElement
  public Long id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;
  @XmlElement
  public Boolean readOnly;
  @XmlElement
  public Boolean automationAccessAllowed;
  @XmlElement
  public Boolean adminable;
  @XmlElement
  public Boolean editRequiresParentIssuePermission;
  @XmlElementWrapper(name = "permissions")
  @XmlElement(name = "permission")
  public List<RestPermissionRule> permissions;
  @XmlElement
  public String owner;

  /**
   * Null-safe mapper built on the one-argument overload, so its results never carry permissions,
   * owner or the automation flag.
   */
  public static final La<Structure, RestStructure> REST_FROM_STRUCTURE = new La<Structure, RestStructure>() {
    @Override
    public RestStructure la(Structure argument) {
      return argument == null ? null : fromStructure(argument);
    }
  };

  @Nullable
  public static RestStructure fromStructure(Structure structure) {
    return fromStructure(structure, false, false, false, false);
  }

  @Nullable
  public static RestStructure fromStructure(Structure structure, boolean withPermissions, boolean withOwner,
    boolean canBrowseUsers, boolean automationAccessAllowed)
  {
    if (structure == null)
      return null;
    // Every permission test below uses this one level, and a caller below VIEW gets null instead
    // of an object.
    PermissionLevel perm = structure.getEffectivePermission();
    if (!perm.includes(PermissionLevel.VIEW))
      return null;
    RestStructure r = new RestStructure();
    r.id = structure.getId();
    r.name = structure.getName();
    r.description = structure.getDescription();
    // Boolean flags are only ever set to true. Otherwise they stay null rather than false.
    if (structure.isEditRequiresParentIssuePermission()) {
      r.editRequiresParentIssuePermission = true;
    }

    // Archived structures are marked read-only even for editors. For example, an archived
    // structure seen with ADMIN gets readOnly=true and adminable=true.
    if (structure.isArchived() || !perm.includes(PermissionLevel.EDIT))
      r.readOnly = true;

    if (automationAccessAllowed)
      r.automationAccessAllowed = true;

    if (perm.includes(PermissionLevel.ADMIN)) {
      r.adminable = true;
    }

    // Rules are exposed only to admins. Without ADMIN, permissions stays null even when
    // withPermissions is true.
    if (withPermissions && perm.includes(PermissionLevel.ADMIN)) {
      List<RestPermissionRule> restRules = new ArrayList<>();
      for (PermissionRule rule : structure.getPermissions())
        restRules.add(RestPermissionRule.fromRuleObject(rule));
      r.permissions = restRules;
    }
    if (withOwner) {
      ApplicationUser owner = structure.getOwner();
      // The owner is shown to callers who may browse users, or to the owner themself. A structure
      // with no owner leaves owner null either way.
      if (canBrowseUsers || Util.isSameUser(StructureAuth.getUser(), owner)) {
        r.owner = owner == null ? null : new PermissionSubject.JiraUser(owner).toEncodedString();
      }
    }

    return r;
  }

  /**
   * Same result as fromStructure, except that the null case becomes a
   * STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE exception.
   */
  @NotNull
  public static RestStructure fromStructureNN(Structure structure, boolean withPermissions, boolean withOwner,
    boolean canBrowseUsers, boolean automationAccessAllowed)
    throws StructureException
  {
    RestStructure restStructure =
      fromStructure(structure, withPermissions, withOwner, canBrowseUsers, automationAccessAllowed);
    if (restStructure == null)
      throw new StructureException(StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    return restStructure;
  }

  /**
   * Applies a partial update: only non-null fields are written, so a null name, description, flag
   * or permission list leaves the current value untouched. Both name checks run before any setter,
   * so an invalid name changes nothing.
   */
  public void fillStructure(Structure structure, boolean mandatoryName) throws StructureException, InvalidDataException {
    if (mandatoryName && name == null)
      throw new InvalidDataException("Name is required");
    if (name != null && name.isEmpty())
      throw new InvalidDataException("Name cannot be empty");
    if (name != null)
      structure.setName(name);
    if (description != null)
      structure.setDescription(description);
    if (editRequiresParentIssuePermission != null) {
      structure.setEditRequiresParentIssuePermission(editRequiresParentIssuePermission);
    }
    // A non-null list is handed to setPermissions as a whole, so an empty list passes no rules.
    // Null entries are dropped before conversion.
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
      '}';
  }

  /**
   * List wrapper serialized as structureList, with each item nested under a structures element.
   */
  @XmlRootElement(name = "structureList")
  public static class Seq {
    @XmlElementWrapper(name = "structures")
    @XmlElement(name = "structure")
    public List<RestStructure> structures;

    public Seq() {
    }

    public Seq(List<RestStructure> structures) {
      this.structures = structures;
    }

    /**
     * @param automationAccessAllowed can be null
     */
    public static Seq fromStructures(Iterable<Structure> structures, boolean withPermissions, boolean withOwner,
      boolean canBrowseUsers, Function<Structure, Boolean> automationAccessAllowed)
    {
      Seq r = new Seq();
      r.structures = new ArrayList<>();
      // A null source still yields an empty, non-null list. Structures the caller cannot view are
      // left out.
      if (structures != null) {
        for (Structure s : structures) {
          RestStructure rs = RestStructure
            .fromStructure(s, withPermissions, withOwner, canBrowseUsers,
              automationAccessAllowed == null ? false : automationAccessAllowed.apply(s));
          if (rs != null)
            r.structures.add(rs);
        }
      }
      return r;
    }
  }
}
