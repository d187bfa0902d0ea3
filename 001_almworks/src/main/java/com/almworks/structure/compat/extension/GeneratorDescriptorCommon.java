package com.almworks.structure.compat.extension;

import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;

/**
 * The messages a generator module declares for a blocked add, move or remove; shared by the J9
 * and J10 descriptors.
 */
public class GeneratorDescriptorCommon {
  private final DescriptorText myAddBlocked;
  private final DescriptorText myMoveBlocked;
  private final DescriptorText myRemoveBlocked;

  public GeneratorDescriptorCommon(@NotNull ElementDelegate element) {
    myAddBlocked = DescriptorText.configuredText(element, "add-blocked-message");
    myMoveBlocked = DescriptorText.configuredText(element, "move-blocked-message");
    myRemoveBlocked = DescriptorText.configuredText(element, "remove-blocked-message");
  }

  /**
   * Each message is an empty string, never null, when the module declares none. The three messages
   * do not fall back to one another.
   */
  public String getAddBlockedMessage(I18nHelper i18n) {
    return myAddBlocked.getText(i18n);
  }

  public String getMoveBlockedMessage(I18nHelper i18n) {
    return myMoveBlocked.getText(i18n);
  }

  public String getRemoveBlockedMessage(I18nHelper i18n) {
    return myRemoveBlocked.getText(i18n);
  }
}
