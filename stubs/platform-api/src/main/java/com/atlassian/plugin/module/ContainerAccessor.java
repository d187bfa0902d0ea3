/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.module;

public interface ContainerAccessor {
    Object getBean(String id);
    <T> T createBean(Class<T> clazz);
}
