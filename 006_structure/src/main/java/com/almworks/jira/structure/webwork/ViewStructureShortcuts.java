package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The keyboard shortcuts of the structure grid for the help pages: groups of lines, each line its i18n name key and
 * the shortcuts that call it (modifiers and buttons, labelled for Mac when "mac" is set). The grid's shortcut list is
 * in no file of the plug-in here, so the page gets no group.
 */
public class ViewStructureShortcuts extends StructureActionSupport {
  private boolean myMac;
  /**
   * Starts with an empty list so the page can read the groups even before action() has run,
   * without a null check.
   */
  private List<ShortcutGroup> myShortcutGroups = Collections.emptyList();

  public ViewStructureShortcuts(StructurePluginHelper helper) {
    super(helper);
  }

  public void setMac(boolean mac) {
    // Only stored for the page to read; action() does not use it.
    myMac = mac;
  }

  public boolean isMac() {
    return myMac;
  }

  public List<ShortcutGroup> getShortcutGroups() {
    return myShortcutGroups;
  }

  @Override
  protected String action() {
    // A fresh, mutable and always empty list, so the page renders no groups.
    myShortcutGroups = new ArrayList<>();
    return SUCCESS;
  }

  public static class ShortcutGroup {
    private final List<ShortcutLine> myLines;

    /**
     * Package-private constructors, so only this package builds the entries; every list here is
     * kept as given, not copied.
     */
    ShortcutGroup(List<ShortcutLine> lines) {
      myLines = lines;
    }

    public List<ShortcutLine> getLines() {
      return myLines;
    }
  }

  public static class ShortcutLine {
    private final String myNameKey;
    private final List<Shortcut> myShortcuts;

    ShortcutLine(String nameKey, List<Shortcut> shortcuts) {
      myNameKey = nameKey;
      myShortcuts = shortcuts;
    }

    public String getNameKey() {
      return myNameKey;
    }

    public List<Shortcut> getShortcuts() {
      return myShortcuts;
    }
  }

  public static class Shortcut {
    private final List<Button> myModifiers;
    private final List<Button> myButtons;

    Shortcut(List<Button> modifiers, List<Button> buttons) {
      myModifiers = modifiers;
      myButtons = buttons;
    }

    public List<Button> getModifiers() {
      return myModifiers;
    }

    public List<Button> getButtons() {
      return myButtons;
    }
  }

  public static class Button {
    private final String myStroke;

    Button(String stroke) {
      myStroke = stroke;
    }

    public String getStroke() {
      return myStroke;
    }
  }
}
