/*
 * Backs the getting-started page: the constructor reads the license state, guesses a Mac client
 * from the User-Agent header, resolves the absolute image URL and records a unique-user count.
 * action passes the Mac flag to a ViewStructureShortcuts instance and runs it, after which
 * getShortcut looks up entries in its shortcut groups and renders them as kbd HTML.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.util.List;
import java.util.Locale;

import webwork.action.ResultException;

public class StructureGettingStarted extends StructureActionSupport {
  private static final String KBD_PLUS = "&nbsp;+&nbsp;";
  private final ViewStructureShortcuts myViewStructureShortcuts;
  private final boolean myLicensed;
  private final String myImagePath;
  private boolean myMac;

  public StructureGettingStarted(StructurePluginHelper helper, WebResourceUrlProvider urlProvider, StructureLicenseManager licenseManager,
    StructureStatisticsManager sm) {
    super(helper);
    myViewStructureShortcuts = new ViewStructureShortcuts(helper);
    myLicensed = licenseManager.isLicensed();
    // todo find a better way to detect OS
    String userAgent = getHttpRequest().getHeader("User-Agent");
    // A missing User-Agent header gives false; the check ignores case.
    myMac = userAgent != null && userAgent.toLowerCase(Locale.US).contains("mac os");
    myImagePath = urlProvider.getStaticPluginResourceUrl("com.almworks.jira.structure:getting-started", "images", UrlMode.ABSOLUTE);
    sm.addUniqueUserCountAsync("get.started");
  }

  public void setMac(boolean mac) {
    myMac = mac;
  }

  public String getImagePath() {
    return myImagePath;
  }

  @Override
  protected String action() throws ResultException {
    // Uses the flag as it stands when action runs, so a value given to setMac after construction
    // replaces the header guess.
    myViewStructureShortcuts.setMac(isMac());
    myViewStructureShortcuts.action();
    return SUCCESS;
  }

  public boolean isMac() {
    return myMac;
  }

  public boolean isAllowedToCreateNewStructures() {
    // Needs both a licensed plugin and the helper's create permission for the current user.
    return myLicensed && myHelper.isCreateStructureAllowed(StructureAuth.getUser());
  }

  public String getShortcut(String name) {
    @SuppressWarnings("ConstantConditions")
    String shortcutKey = "str.help.shortcuts.+" + name;

    List<ViewStructureShortcuts.ShortcutGroup> groups = myViewStructureShortcuts.getShortcutGroups();
    for (ViewStructureShortcuts.ShortcutGroup group : groups) {
      List<ViewStructureShortcuts.ShortcutLine> lines = group.getLines();
      for (ViewStructureShortcuts.ShortcutLine line : lines) {
        String nameKey = line.getNameKey();
        if (nameKey.equals(shortcutKey)) {
          // Only the first shortcut of the matched line is shown, so that line must have at least
          // one shortcut.
          return renderShortcut(line.getShortcuts().get(0));
        }
      }
    }

    return "<kbd>shortcut unavailable</kbd>";
  }

  private String renderShortcut(ViewStructureShortcuts.Shortcut shortcut) {
    StringBuilder sb = new StringBuilder();
    List<ViewStructureShortcuts.Button> modifiers = shortcut.getModifiers();
    for (int i = 0; i < modifiers.size(); i++) {
      if (i > 0)
        sb.append(KBD_PLUS);
      sb.append("<kbd>").append(modifiers.get(i).getStroke()).append("</kbd>");
    }
    // Adds a separator only if modifiers were written, so a shortcut with no modifiers starts
    // directly with its first button. For example, modifier strokes A and B with button C render
    // as kbd A, plus, kbd B, plus, kbd C.
    if (sb.length() > 0)
      sb.append(KBD_PLUS);
    List<ViewStructureShortcuts.Button> buttons = shortcut.getButtons();
    for (int i = 0; i < buttons.size(); i++) {
      if (i > 0)
        sb.append(KBD_PLUS);
      sb.append("<kbd>").append(buttons.get(i).getStroke()).append("</kbd>");
    }
    return sb.toString();
  }
}
