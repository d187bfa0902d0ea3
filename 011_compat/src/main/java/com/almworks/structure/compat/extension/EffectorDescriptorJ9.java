/*
 * Specializes the automation descriptor for Effector modules: it adjusts the parent's icon class
 * through EffectorDescriptorCommon and builds an icon span from the adjusted class.
 */
package com.almworks.structure.compat.extension;

import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.module.ModuleFactory;

import org.jetbrains.annotations.NotNull;

public class EffectorDescriptorJ9 extends AutomationDescriptorJ9<Effector> implements EffectorDescriptor {
    /**
     * Created at construction, unlike the parent's helper, because it needs no XML element.
     */
    private final EffectorDescriptorCommon myEffectorDescriptorCommon = new EffectorDescriptorCommon();

    protected EffectorDescriptorJ9(JiraAuthenticationContext authenticationContext, ModuleFactory moduleFactory) {
        super(authenticationContext, moduleFactory);
    }

    @Override
    @NotNull
    public String getIconSpanClass() {
        // The parent value may be null, while this override's result is declared @NotNull.
        String icon = super.getIconSpanClass();
        return myEffectorDescriptorCommon.getIconSpanClass(icon);
    }

    @Override
    public String getIconSpan() {
        // Calls the override above, so the span is built from the already adjusted class.
        String icon = getIconSpanClass();
        return myEffectorDescriptorCommon.getIconSpan(icon);
    }

}
