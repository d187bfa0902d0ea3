/*
 * Holds structure, view and saved-filter lists plus an installed flag for the structure macro
 * settings endpoint.
 */
package com.almworks.structure.confluence.macro.rest.data;

import com.almworks.structure.confluence.macro.CommonSettings;

import java.util.List;

public class RestSettings extends CommonSettings {
  public List<RestEntity> structures;
  public List<RestEntity> views;
  public List<RestEntity> savedfilters;
  public Boolean structureInstalled;
}
