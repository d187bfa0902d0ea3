/*
 * Registers one composite loader for the key text attribute that covers issue, project and user
 * items. Issues and projects are read through WithKey and users through ApplicationUser, and each
 * returns the item's getKey result.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemClassAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider;
import com.atlassian.jira.entity.WithKey;
import com.atlassian.jira.user.ApplicationUser;

public class KeyProvider extends SimpleAttributeProvider {
  public KeyProvider() {
    registerCompositeLoader(CoreAttributeSpecs.KEY_TEXT, new AttributeLoader[]{
        new ItemClassAttributeLoader<WithKey, String>(CoreAttributeSpecs.KEY_TEXT, WithKey.class, new String[]{"com.almworks.jira.structure:type-issue", "com.almworks.jira.structure:type-project"}) {
          @Override
          protected AttributeValue<String> getValue(WithKey item, ItemAttributeContext context) {
            return AttributeValue.of(item.getKey());
          }
        },
        new ItemClassAttributeLoader<ApplicationUser, String>(CoreAttributeSpecs.KEY_TEXT, ApplicationUser.class, new String[]{"com.almworks.jira.structure:type-user"}) {
          @Override
          protected AttributeValue<String> getValue(ApplicationUser item, ItemAttributeContext context) {
            return AttributeValue.of(item.getKey());
          }
        }
    });
  }
}
