/*
 * Response payload bundling a gantt, its time and user options, feature flags and the user's
 * permissions as an integer.
 */
package com.almworks.structure.gantt.rest.data;

import java.util.Map;

public class RestGanttResponse {
  public RestGanttDto gantt;
  public RestTimeOptionsDto timeOptions;
  public RestUserOptions userOptions;
  public Map<String, Boolean> features;
  public Integer userPermissions;
}
