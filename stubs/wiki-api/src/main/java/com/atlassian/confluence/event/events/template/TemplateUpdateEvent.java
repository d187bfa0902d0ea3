/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.template;

import com.atlassian.confluence.pages.templates.PageTemplate;

public class TemplateUpdateEvent extends TemplateEvent {
    private final PageTemplate myOldTemplate;
    private final PageTemplate myNewTemplate;

    public TemplateUpdateEvent(PageTemplate oldTemplate, PageTemplate newTemplate) {
        myOldTemplate = oldTemplate;
        myNewTemplate = newTemplate;
    }

    public PageTemplate getOldTemplate() {
        return myOldTemplate;
    }

    public PageTemplate getNewTemplate() {
        return myNewTemplate;
    }
}
