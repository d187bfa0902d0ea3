/*
 * Converts Structure objects into a REST form shaped by the requesting user's effective
 * permission, and applies posted REST data back onto a Structure. Every fromStructure variant goes
 * through the five-argument method. fromStructureNN turns its null result into an exception, and
 * the La adapter and Seq.fromStructures apply it to many structures. fillStructure works in the
 * other direction: it is a partial update that changes only the fields the client sent.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.util.La;
import com.atlassian.crowd.embedded.api.User;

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
  public Boolean readOnly;
  @XmlElement
  public Boolean adminable;
  @XmlElement
  public Boolean editRequiresParentIssuePermission;
  @XmlElementWrapper(name = "permissions")
  @XmlElement(name = "permission")
  public List<RestPermissionRule> permissions;
  @XmlElement
  public String owner;

  @Nullable
  public static RestStructure fromStructure(Structure structure, User user) {
    // Sends no permissions and no owner.
    return fromStructure(structure, user, false, false, false);
  }

  /**
   * @param withPermissions if true and the user has admin permission in the structure, permissions will be sent
   * @param withOwner if true, the owner will be sent when the user may browse users or is the owner
   * @return null if structure is null or user can not view structure
   */
  @Nullable
  public static RestStructure fromStructure(Structure structure, User user, boolean withPermissions, boolean withOwner, boolean canBrowseUsers) {
    if (structure == null)
      return null;
    // The effective permission is computed once and reused for the visibility check and for each
    // flag below.
    PermissionLevel permission = structure.getEffectivePermission(user);
    if (!permission.includes(PermissionLevel.VIEW))
      return null;
    RestStructure r = new RestStructure();
    r.id = structure.getId();
    r.name = structure.getName();
    r.description = structure.getDescription();
    // These Boolean flags are set only when true and otherwise stay null, so a false value is left
    // out rather than sent as false.
    if (structure.isEditRequiresParentIssuePermission())
      r.editRequiresParentIssuePermission = true;
    // An archived structure is reported as read-only even to users with EDIT or ADMIN permission.
    if (structure.isArchived() || !permission.includes(PermissionLevel.EDIT))
      r.readOnly = true;
    if (permission.includes(PermissionLevel.ADMIN))
      r.adminable = true;
    // Rules are sent only to admins. If withPermissions is true but the user lacks ADMIN,
    // permissions stays null.
    if (withPermissions && permission.includes(PermissionLevel.ADMIN)) {
      List<RestPermissionRule> restRules = new ArrayList<RestPermissionRule>();
      for (PermissionRule rule : structure.getPermissions())
        restRules.add(RestPermissionRule.fromRuleObject(rule));
      r.permissions = restRules;
    }
    if (withOwner) {
      PermissionSubject owner = structure.getOwner();
      // The owner is revealed when the caller may browse users or when TransferFormat.userMatches
      // pairs the user with the owner. Otherwise owner stays null, and a structure without an
      // owner also yields null.
      if (canBrowseUsers || TransferFormat.userMatches(user, owner)) 
        r.owner = owner == null ? null : owner.toEncodedString();
    }
    return r;
  }

  /**
   * Throws STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE where fromStructure would return null, so the
   * caller cannot tell a missing structure from one the user may not view.
   */
  @NotNull
  public static RestStructure fromStructureNN(Structure structure, User user, boolean withPermissions, boolean withOwner,
    boolean canBrowseUsers)
    throws StructureException
  {
    RestStructure restStructure = fromStructure(structure, user, withPermissions, withOwner, canBrowseUsers);
    if (restStructure == null)
      throw new StructureException(StructureError.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE);
    return restStructure;
  }

  /**
   * Wraps the two-argument conversion as a La function for mapping over structures. Its results
   * carry no permissions or owner, and a null input maps to null.
   */
  public static La<Structure, RestStructure> fromStructure(final User user) {
    return new La<Structure, RestStructure>() {
      @Override
      public RestStructure la(Structure argument) {
        return argument == null ? null : RestStructure.fromStructure(argument, user);
      }
    };
  }

  /**
   * Null fields mean "leave unchanged". mandatoryName only adds the requirement that a name be
   * present. Both name checks run before any setter, so a rejected name leaves the structure
   * untouched.
   */
  public void fillStructure(Structure structure, boolean mandatoryName) throws StructureException, InvalidDataException {
    if (mandatoryName && name == null)
      throw new InvalidDataException("Name is required");
    // An empty name is rejected even when mandatoryName is false.
    if (name != null && name.isEmpty())
      throw new InvalidDataException("Name cannot be empty");
    if (name != null)
      structure.setName(name);
    if (description != null)
      structure.setDescription(description);
    if (editRequiresParentIssuePermission != null)
      structure.setEditRequiresParentIssuePermission(editRequiresParentIssuePermission);
    // A sent list replaces the whole rule set. An empty list clears all rules, null entries are
    // skipped, and a null list keeps the existing rules.
    if (permissions != null) {
      List<PermissionRule> rules = new ArrayList<PermissionRule>();
      for (RestPermissionRule permission : permissions) {
        if (permission == null)
          continue;
        rules.add(permission.toRuleObject());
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
   * Serializes as structureList, with the entries nested as structures/structure.
   */
  @XmlRootElement(name = "structureList")
  public static class Seq {
    @XmlElementWrapper(name = "structures")
    @XmlElement(name = "structure")
    public List<RestStructure> structures;

    /**
     * JAXB needs this no-argument constructor to unmarshal the class.
     */
    public Seq() {
    }

    public Seq(List<RestStructure> structures) {
      this.structures = structures;
    }

    /**
     * A null iterable gives an empty list, never null. Null structures and structures the user
     * cannot view are dropped, so the result may be shorter than the input.
     */
    public static Seq fromStructures(Iterable<Structure> structures, User user, boolean withPermissions, boolean withOwner, boolean canBrowseUsers) {
      Seq r = new Seq();
      r.structures = new ArrayList<RestStructure>();
      if (structures != null)
        for (Structure s : structures) {
          RestStructure rs = RestStructure.fromStructure(s, user, withPermissions, withOwner, canBrowseUsers);
          if (rs != null)
            r.structures.add(rs);
        }
      return r;
    }
  }
}
