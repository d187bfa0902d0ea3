/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.pages.templates;

public interface PageTemplateManager {
    /** Null when no template has this id. */
    PageTemplate getPageTemplate(long id);
}
