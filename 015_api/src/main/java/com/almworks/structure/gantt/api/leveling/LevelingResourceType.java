/*
 * Kind returned by LevelingResource.getType, telling how its key is read.
 */
package com.almworks.structure.gantt.api.leveling;

import com.atlassian.annotations.PublicApi;

@PublicApi
public enum LevelingResourceType {
    USER,
    TEAM
}
