/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.plugins.createcontent.api.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateBlueprintPageRestEntity;
import com.atlassian.confluence.user.ConfluenceUser;

public interface ContentBlueprintService {
    /** A draft page filled from the blueprint; throws for an unknown blueprint. */
    ContentEntityObject createContentDraft(CreateBlueprintPageRestEntity entity, ConfluenceUser user) throws BlueprintIllegalArgumentException;
}
