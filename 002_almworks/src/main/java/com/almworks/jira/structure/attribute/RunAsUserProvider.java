/*
 * Gives each generator item the user it runs as: the owner of the structure that owns the
 * generator. The loader follows a chain of lookups: generator id, then owning structure id, then
 * the structure (fetched at VIEW permission), then the owner's user key, then the Jira user. A
 * successful value carries the owning structure's identity as its trail.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.almworks.jira.structure.api.generator.GeneratorManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.row.IdPartitioning;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.jetbrains.annotations.NotNull;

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
    public AttributeValue<ApplicationUser> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
      // Only persistent generator ids are resolved; any other id or a lookup failure gives an
      // undefined value.
      if (itemId.isLongId() && IdPartitioning.isPersistentId(itemId.getLongId())) {
        try {
          // A generator that has no owning structure gives undefined.
          Long strId = myGeneratorManager.getGenerator(itemId.getLongId()).getOwningStructure();
          if (strId != null) {
            // Any StructureException from the generator or structure lookup is caught below, and
            // the result becomes undefined.
            String userKey = myStructureManager.getStructure(strId, PermissionLevel.VIEW).getOwnerUserKey();
            ApplicationUser user = myUserManager.getUserByKey(userKey);
            // A value is returned when the user is found, or when the owner key is null (giving a
            // null user). A key that resolves to no user gives undefined.
            if (user != null || userKey == null)
              return AttributeValue.of(user).withTrail(CoreIdentities.structure(strId));
          }
        } catch (StructureException e) {
          // ignore
        }
      }
      return AttributeValue.undefined();
    }
  }
}
