package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api2g.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api2g.attribute.SimpleAttributeProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.LaAttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.LaDerivedAttributeLoader;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.atlassian.jira.issue.Issue;

/**
 * Registers loaders for core issue attributes; every direct loader is restricted to the issue item
 * type.
 */
public class IssueFieldProvider extends SimpleAttributeProvider {

  public IssueFieldProvider() {
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.ISSUETYPE_SPEC, Issue.class, JiraFunc.ISSUE_ISSUETYPE, new String[]{"com.almworks.jira.structure:type-issue"}));
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.PRIORITY_SPEC, Issue.class, JiraFunc.ISSUE_PRIORITY, new String[]{"com.almworks.jira.structure:type-issue"}));
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.PROJECT_SPEC, Issue.class, JiraFunc.ISSUE_PROJECT, new String[]{"com.almworks.jira.structure:type-issue"}));
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.STATUS_SPEC, Issue.class, JiraFunc.ISSUE_STATUS, new String[]{"com.almworks.jira.structure:type-issue"}));

    // User fields are mapped through USER_APPLICATION rather than exposed as the raw accessor
    // value.
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.ASSIGNEE_SPEC, Issue.class, JiraFunc.ISSUE_ASSIGNEE.supply(JiraFunc.USER_APPLICATION), new String[]{"com.almworks.jira.structure:type-issue"}));
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.REPORTER_SPEC, Issue.class, JiraFunc.ISSUE_REPORTER.supply(JiraFunc.USER_APPLICATION), new String[]{"com.almworks.jira.structure:type-issue"}));

    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.VOTES_SPEC, Issue.class, JiraFunc.ISSUE_VOTES, new String[]{"com.almworks.jira.structure:type-issue"}));
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.WATCHES_SPEC, Issue.class, JiraFunc.ISSUE_WATCHES, new String[]{"com.almworks.jira.structure:type-issue"}));
    // The issue id is exposed as a string rather than a number.
    registerLoader((AttributeLoader) new LaAttributeLoader(CoreAttributeSpecs.ID, Issue.class, JiraFunc.ISSUE_ID.supply(La.stringValue()), new String[]{"com.almworks.jira.structure:type-issue"}));

    // Derived loaders compute from another attribute's value, so PROJECT_ID depends on
    // PROJECT_SPEC being loadable; here it is registered above.
    registerLoader((AttributeLoader) new LaDerivedAttributeLoader(CoreAttributeSpecs.PROJECT_ID, CoreAttributeSpecs.PROJECT_SPEC, JiraFunc.PROJECT_ID.supply(La.stringValue())));

    // Issue type and status ids both come from the generic issue-constant id accessor applied to
    // the already loaded constant.
    registerLoader((AttributeLoader) new LaDerivedAttributeLoader(CoreAttributeSpecs.ISSUETYPE_ID, CoreAttributeSpecs.ISSUETYPE_SPEC, JiraFunc.ISSUECONSTANT_ID));
    registerLoader((AttributeLoader) new LaDerivedAttributeLoader(CoreAttributeSpecs.STATUS_ID, CoreAttributeSpecs.STATUS_SPEC, JiraFunc.ISSUECONSTANT_ID));
  }
}
