/*
 * Structure macro settings: lists of structures, views and saved filters as key/value pairs, plus
 * an installed flag.
 */
package com.almworks.structure.confluence.macro.rest;

import com.almworks.structure.confluence.macro.CommonSettings;

import java.util.List;

public class RestSettings extends CommonSettings {
  public List<RestEntity> structures;
  public List<RestEntity> views;
  public List<RestEntity> savedfilters;
  public Boolean structureInstalled;
}
