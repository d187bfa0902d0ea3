/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;

public interface ContentBlueprintService {
    /** Publishes a draft made from a blueprint (the content's id is the draft's). */
    Content publishInstance(Content content, Expansion... expansions);
}
