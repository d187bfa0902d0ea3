package com.almworks.jira.structure.api2g.forest;

import com.atlassian.annotations.PublicApi;

/**
 * One change of a forest, in a list of changes that brings a forest from one version to the next.
 * Its kinds and members are added as callers come to need them.
 */
@PublicApi
public abstract class ForestChange {
}
