/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.model.rapid;

public interface RapidView {
    Long getId();
    String getName();
    boolean isSprintSupportEnabled();

}
