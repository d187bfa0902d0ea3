package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api2g.generator.GeneratorManager;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services2g.IdPartitioning;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the user under whose rights a generator runs, which is the owner of the structure that
 * owns the generator.
 */
public class RunAsUserProvider extends SimpleAttributeProvider {
  public static final AttributeSpec<ApplicationUser> RUN_AS_USER_SPEC = new AttributeSpec<ApplicationUser>("run-as-user", CoreAttributeSpecs.USER_FORMAT);
  private final GeneratorManager myGeneratorManager;
  private final StructureManager myStructureManager;
  private final UserManager myUserManager;

  public RunAsUserProvider(GeneratorManager generatorManager, StructureManager structureManager, UserManager userManager) {
    myGeneratorManager = generatorManager;
    myStructureManager = structureManager;
    myUserManager = userManager;
    registerLoader(new GeneratorRunAsUserLoader());
  }

  private class GeneratorRunAsUserLoader extends ItemTypeAttributeLoader<ApplicationUser> {
    public GeneratorRunAsUserLoader() {
      super(RUN_AS_USER_SPEC, "com.almworks.jira.structure:type-generator");
    }

    @Override
    protected AttributeValue<ApplicationUser> getItemValue(@NotNull StructureRow row, @NotNull Context context) {
      ItemIdentity itemId = row.getItemId();
      // Only persistent generator ids are resolved; any other id, a lookup failure or an owner
      // that is not a user gives an undefined value.
      if (itemId.isLongId() && IdPartitioning.isPersistentId(itemId.getLongId())) {
        try {
          Long strId = myGeneratorManager.resolveGenerator(itemId.getLongId()).getOwningStructure();
          if (strId != null) {
            PermissionSubject owner = myStructureManager.getStructure(strId, PermissionLevel.VIEW).getOwner();
            if (owner instanceof PermissionSubject.JiraUser) {
              String userKey = ((PermissionSubject.JiraUser) owner).getUserKey();
              ApplicationUser user = myUserManager.getUserByKey(userKey);
              // A key that is null maps to a null user value, but a key that cannot be found gives
              // an undefined value; the structure is added to the trail so that changes to it
              // invalidate the value.
              if (user != null || userKey == null)
                return AttributeValue.of(user).withTrail(CoreIdentities.structure(strId));
            }
          }
        } catch (StructureException e) {
          // ignore
        }
      }
      return AttributeValue.undefined();
    }
  }
}
