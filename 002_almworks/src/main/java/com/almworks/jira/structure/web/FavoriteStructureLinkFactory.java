/*
 * Builds the dropdown links to the user's favorite structures, each opening the structure board on
 * that structure. The list is capped, and when more favorites remain it ends with a link to the
 * favorites view of the structure management page. The id prefix is passed to the base class and
 * also forms the id of the "more" link.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoriteStructureLinkFactory extends AbstractStructureLinkFactory {
  private final StructureFavoriteManager myFavoriteManager;
  private final StructurePluginHelper myHelper;

  private static final String ID_PREFIX = "wi-structure-favorite-";

  public FavoriteStructureLinkFactory(VelocityRequestContextFactory velocityRequestContextFactory,
    StructureManager structureManager, StructureFavoriteManager favoriteManager, StructurePluginHelper helper)
  {
    super(velocityRequestContextFactory, structureManager, ID_PREFIX);
    myFavoriteManager = favoriteManager;
    myHelper = helper;
  }

  @Override
  protected List<SimpleLink> getLinks0(User user, Map<String, Object> contextMap) {
    // if there are more favorite structures than fit, we show a "more" item after the limit
    int maxItems = Math.max(4, Util.getMaxDropdownItems() / 2);

    String baseUrl = getBaseUrl();
    ArrayList<SimpleLink> result = new ArrayList<SimpleLink>();
    List<Structure> favorites = myFavoriteManager.getFavorites(user);
    for (Structure s : favorites) {
      // The "more" link is added only when a favorite remains beyond the cap. Exactly maxItems
      // favorites therefore give no "more" link, and the list can reach maxItems + 1 entries.
      if (result.size() >= maxItems) {
        addMoreLink(baseUrl, result);
        break;
      }
      SimpleLinkImpl link = createLink(baseUrl, s, new StructureBoardOpenParams(s.getId()));
      result.add(link);
    }
    return result;
  }

  private void addMoreLink(String baseUrl, ArrayList<SimpleLink> result) {
    I18nHelper i18n = myHelper.getI18nHelper();
    String label = i18n.getText("s.desc.structure-link.favorites.more.label");
    String title = i18n.getText("s.desc.structure-link.favorites.more.tooltip");
    result.add(new SimpleLinkImpl(ID_PREFIX + "more", label, title, null, null,
      baseUrl + "/secure/ManageStructure.jspa?view=favorites", null));
  }
}
