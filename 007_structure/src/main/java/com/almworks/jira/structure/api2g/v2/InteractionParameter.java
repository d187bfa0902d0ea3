package com.almworks.jira.structure.api2g.v2;

import com.atlassian.annotations.PublicApi;

/**
 * A question that an update needs the user to answer before it can be applied (see
 * {@link UpdatableForestSource.UpdateResult.Interaction}). Its members are added as callers come to need them.
 */
@PublicApi
public interface InteractionParameter {
}
