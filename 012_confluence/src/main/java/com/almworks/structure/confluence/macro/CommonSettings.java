/*
 * Data holder with public fields for app links, an auth URL and an error.
 */
package com.almworks.structure.confluence.macro;

import com.almworks.structure.confluence.macro.rest.data.RestEntity;

import java.util.List;

public class CommonSettings {
  public List<RestEntity> applinks;
  public String authurl;
  public String error;
}
