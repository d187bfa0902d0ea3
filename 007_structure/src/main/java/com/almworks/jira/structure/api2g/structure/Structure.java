package com.almworks.jira.structure.api2g.structure;

import com.atlassian.annotations.PublicApi;

/**
 * A structure as the 2G API hands it out. Its members are added as callers come to need them.
 */
@PublicApi
public interface Structure {
  Long getId();

  String getName();
}
