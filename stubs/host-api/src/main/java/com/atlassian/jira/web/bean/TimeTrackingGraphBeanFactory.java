/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.util.AggregateTimeTrackingBean;
import com.atlassian.jira.util.I18nHelper;

public interface TimeTrackingGraphBeanFactory {
    enum Style {
        NORMAL, SHORT
    }

    TimeTrackingGraphBean createBean(AggregateTimeTrackingBean bean, Style style, I18nHelper helper);
}
