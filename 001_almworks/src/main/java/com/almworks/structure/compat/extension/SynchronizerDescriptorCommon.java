package com.almworks.structure.compat.extension;

import com.atlassian.jira.util.I18nHelper;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a synchronizer module declares: its order, its label and the rules it needs of the
 * structure; shared by the J9 and J10 descriptors.
 */
public class SynchronizerDescriptorCommon {
  private static final Logger logger = LoggerFactory.getLogger(SynchronizerDescriptorCommon.class);
  private static final int DEFAULT_ORDER = 0;

  private final int myOrder;
  private final DescriptorText myLabel;
  private final DescriptorText myRules;

  public SynchronizerDescriptorCommon(@NotNull ElementDelegate element) {
    // The order is parsed once, here. A bad value never stops the descriptor from being made.
    myOrder = getOrder(element);
    myLabel = DescriptorText.configuredText(element, "label");
    myRules = DescriptorText.configuredText(element, "rules");
  }

  /**
   * A missing or non-integer order gives 0; a bad value is logged and does not fail the module.
   */
  private static int getOrder(ElementDelegate element) {
    String orderStr = element.attributeValue("order");
    // A missing attribute gives the default without a warning; only text that is not an integer is
    // logged.
    if (orderStr != null) {
      try {
        // There is no trimming: " 12" is logged and gives 0, while "-3" gives -3.
        return Integer.parseInt(orderStr);
      } catch (NumberFormatException e) {
        logger.warn("Invalid order specified: \"" + orderStr + "\". Should be an integer.", e);
      }
    }
    return DEFAULT_ORDER;
  }

  public int getOrder() {
    return myOrder;
  }

  public String getLabel(I18nHelper i18n) {
    return myLabel.getText(i18n);
  }

  public String getRules(I18nHelper i18n) {
    return myRules.getText(i18n);
  }
}
