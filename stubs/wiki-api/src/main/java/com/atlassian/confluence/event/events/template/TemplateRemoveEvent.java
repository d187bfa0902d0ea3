/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.event.events.template;

import com.atlassian.confluence.pages.templates.PageTemplate;

public class TemplateRemoveEvent extends TemplateEvent {
    private final PageTemplate myTemplate;

    public TemplateRemoveEvent(PageTemplate template) {
        myTemplate = template;
    }

    public PageTemplate getTemplate() {
        return myTemplate;
    }
}
