/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira;

public class ComponentManager {
    public static <T> java.util.List<T> getComponentsOfType(Class<T> type) { T c = com.atlassian.jira.component.ComponentAccessor.getComponent(type); return c == null ? java.util.Collections.emptyList() : java.util.Collections.singletonList(c); }
    public static ComponentManager getInstance() { return new ComponentManager(); }
}
