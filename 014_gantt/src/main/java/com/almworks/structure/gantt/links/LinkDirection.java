/*
 * Two-valued direction of a link: either forward or backward.
 */
package com.almworks.structure.gantt.links;

import com.atlassian.annotations.PublicApi;

@PublicApi
public enum LinkDirection {
  FORWARD,
  BACKWARD
}
