/*
 * Adapts an automation module described by an XML element to the AutomationDescriptor interface.
 * init lets the Jira base class parse the element, then wraps the same element in an
 * ElementDelegateJ9 and builds an AutomationDescriptorCommon from it. Every getter delegates to
 * that helper, and text getters pass the descriptor's i18n bean so the shared code can localize.
 * init must run before any getter, since the helper exists only after it.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.extension.AutomationDescriptor;
import com.atlassian.jira.plugin.AbstractJiraModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import org.dom4j.Element;
import org.jetbrains.annotations.Nullable;

public class AutomationDescriptorJ9<G> extends AbstractJiraModuleDescriptor<G> implements AutomationDescriptor<G> {
    /**
     * Written once in init and read by getters that may run on other threads, so volatile makes
     * the assignment visible to them; a getter called before init throws NullPointerException.
     */
    private volatile AutomationDescriptorCommon myAutomationDescriptorCommon;

    protected AutomationDescriptorJ9(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
        super(authenticationContext, moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        // The base class parses the shared module attributes first; the helper then reads the same
        // element through the delegate.
        super.init(plugin, element);
        myAutomationDescriptorCommon = new AutomationDescriptorCommon(new ElementDelegateJ9(element));
    }

    @Nullable
    @Override
    public String getIconSpanClass() {
        return myAutomationDescriptorCommon.getIconSpanClass();
    }

    @Nullable
    @Override
    public String getIconSpanClass(@Nullable String extraClasses) {
        return myAutomationDescriptorCommon.getIconSpanClass(extraClasses);
    }

    @Override
    public String getModuleTypeKey() {
        return myAutomationDescriptorCommon.getModuleTypeKey();
    }

    @Override
    public String getLabel() {
        // getI18nBean comes from the Jira base descriptor, so label, title and description are
        // resolved with the authentication context given at construction.
        return myAutomationDescriptorCommon.getLabel(getI18nBean());
    }

    @Override
    public String getDialogTitle() {
        return myAutomationDescriptorCommon.getDialogTitle(getI18nBean());
    }

    @HtmlSafe
    @Nullable
    @Override
    public String getDialogDescriptionHtml() {
        return myAutomationDescriptorCommon.getDialogDescriptionHtml(getI18nBean());
    }

    @Nullable
    @Override
    public Integer getGroup() {
        return myAutomationDescriptorCommon.getGroup();
    }
}
