/*
 * Resolves expression functions by name, first from the built-in function provider and then from
 * functions supplied through the extension service. Single-name lookups stop at the first source
 * that knows the name. getAvailableFunctions merges both sources and sorts the result by name. The
 * Jira managers passed to the constructor are handed straight to the built-in provider and are not
 * kept here. Extension functions are fetched from the extension service on every call rather than
 * cached in this class.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.DefaultFunctionsProvider;
import com.almworks.jira.structure.extension.field.CustomFieldResolver;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.util.UserDisplayNameSearcher;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.EmailFormatter;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ExtensibleExprFunctionProvider implements ExprFunctionProvider {
    private final DefaultFunctionsProvider mySystemProvider;
    private final ExtensionService myExtensionService;

    /**
     * Only the extension service is stored; every other dependency exists solely to build the
     * built-in provider.
     */
    public ExtensibleExprFunctionProvider(ExtensionService extensionService, UserManager userManager,
                                          FieldManager fieldManager, CustomFieldManager customFieldManager,
                                          EmailFormatter emailFormatter, CustomFieldResolver customFieldResolver,
                                          ConstantsManager constantsManager, IssueManager issueManager,
                                          ProjectComponentManager projectComponentManager,
                                          VersionManager versionManager, ProjectManager projectManager,
                                          OptionsManager optionsManager, IssueLinkTypeManager issueLinkTypeManager,
                                          UserDisplayNameSearcher userDisplayNameSearcher) {
        mySystemProvider = new DefaultFunctionsProvider(userManager, fieldManager, customFieldManager, emailFormatter,
                customFieldResolver, constantsManager, issueManager, projectComponentManager, versionManager,
                projectManager, optionsManager, issueLinkTypeManager, userDisplayNameSearcher);
        myExtensionService = extensionService;
    }

    @Override
    public ExprFunction getFunction(String name) {
        // A built-in function shadows any extension function with the same name; null is returned
        // when neither source knows the name.
        ExprFunction r = mySystemProvider.getFunction(name);
        if (r == null) {
            r = myExtensionService.getExprFunctions().getFunction(name);
        }
        return r;
    }

    @Override
    public ExprFunctionInfo getFunctionInfo(String name) {
        // Info is resolved with the same precedence as getFunction, so the info returned describes
        // the function that getFunction would return.
        ExprFunctionInfo info = mySystemProvider.getFunctionInfo(name);
        if (info != null) {
            return info;
        }
        return myExtensionService.getExprFunctions().getFunctionInfo(name);
    }

    @Override
    @NotNull
    public List<ExprFunctionInfo> getAvailableFunctions() {
        // The built-in list gets the extension entries appended and is sorted in place, so it must
        // be mutable. Same-named entries from both sources all remain in the result.
        List<ExprFunctionInfo> functions = mySystemProvider.getAvailableFunctions();
        functions.addAll(myExtensionService.getExprFunctions().getAvailableFunctions());
        functions.sort(Comparator.comparing(ExprElementInfo::getName));
        return functions;
    }

    /**
     * Checks only the built-in set, so it returns false for a name that only an extension
     * provides.
     */
    public boolean hasDefaultFunction(String name) {
        return mySystemProvider.getFunction(name) != null;
    }
}
