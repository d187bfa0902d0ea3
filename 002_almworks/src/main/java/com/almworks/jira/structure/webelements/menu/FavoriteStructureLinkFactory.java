/*
 * Lists the current user's favorite structures as menu links, in the order the favorite manager
 * returns them, up to a size limit. If favorites remain after the limit is reached, one more link
 * is appended that opens the favorites view of the manage page, with its label and tooltip taken
 * from i18n keys.
 */
package com.almworks.jira.structure.webelements.menu;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteStructureLinkFactory extends AbstractStructureLinkFactory {
  private static final String ID_PREFIX = "wi-structure-favorite-";

  private final StructurePluginHelper myHelper;
  private final StructureFavoriteManager myFavoriteManager;
  private final ApplicationProperties myApplicationProperties;

  public FavoriteStructureLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory,
    StructureManager structureManager, StructurePluginHelper helper, StructureFavoriteManager favoriteManager,
    ApplicationProperties applicationProperties)
  {
    super(velocityRequestContextFactory, structureManager, ID_PREFIX);
    myHelper = helper;
    myFavoriteManager = favoriteManager;
    myApplicationProperties = applicationProperties;
  }

  @Override
  protected List<SimpleLink> getLinks0(Map<String, Object> contextMap) {
    // The limit is half the configured dropdown maximum, but never below 4. For example, 10 gives
    // 5, 9 gives 4, and 6 gives 3, which is raised to 4.
    int maxItems = Math.max(4, Util.getMaxDropdownItems(myApplicationProperties) / 2);
    String baseUrl = getBaseUrl();
    ArrayList<SimpleLink> result = new ArrayList<SimpleLink>();
    List<Structure> favorites = myFavoriteManager.getFavorites(StructureAuth.getUser());
    for (Structure structure: favorites) {
      // The limit is checked before each add, so the "more" link appears only when a favorite is
      // actually left over. With exactly maxItems favorites, no "more" link is added; with more
      // than that, the result holds maxItems + 1 links.
      if (result.size() >= maxItems) {
        addMoreLink(baseUrl, result);
        break;
      }
      result.add(createLink(baseUrl, structure));
    }
    return result;
  }

  private void addMoreLink(String baseUrl, ArrayList<SimpleLink> result) {
    I18nHelper i18n = myHelper.getI18n();
    String label = i18n.getText("s.desc.structure-link.favorites.more.label");
    String title = i18n.getText("s.desc.structure-link.favorites.more.tooltip");
    // The id "wi-structure-favorite-more" cannot clash with a structure link, because those ids
    // end in a numeric structure id.
    result.add(new SimpleLinkImpl(ID_PREFIX + "more", label, title, null, null,
      baseUrl + "/secure/ManageStructure.jspa?view=favorites", null));
  }
}
