/*
 * Lists every locale that Collator supports, giving each one's language tag and its name in the
 * given display locale, sorted by that name in the display locale's collation order.
 */
package com.almworks.jira.structure.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocaleHelper {
  public static List<LocaleDescription> getCollatableLocales(Locale displayLocale) {
    Locale[] locales = Collator.getAvailableLocales();
    Collator collator = Collator.getInstance(displayLocale);
    collator.setStrength(Collator.PRIMARY); // would give "korean" just once rather than "korean", "Korean", "KOREAN"
    ArrayList<LocaleDescription> r = new ArrayList<LocaleDescription>();
    for (Locale locale : locales) {
      String displayName = locale.getDisplayName(displayLocale);
      String id = locale.toLanguageTag();
      // All keys come from one collator, so they compare consistently; at primary strength, case
      // and accent differences do not affect the order.
      CollationKey order = collator.getCollationKey(displayName);
      r.add(new LocaleDescription(id, displayName, order));
    }
    // Sorting is stable, so locales whose names compare equal keep the order in which Collator
    // returned them.
    Collections.sort(r);
    return r;
  }

  public static class LocaleDescription implements Comparable<LocaleDescription> {
    private final String myId;
    private final String myDisplayName;
    private final CollationKey myOrder;

    public LocaleDescription(String id, String displayName, CollationKey order) {
      myId = id;
      myDisplayName = displayName;
      myOrder = order;
    }

    public String getId() {
      return myId;
    }

    public String getDisplayName() {
      return myDisplayName;
    }

    public int compareTo(LocaleDescription o) {
      // Ordering depends only on the collation key of the display name, not on the id.
      return myOrder.compareTo(o.myOrder);
    }

    @Override
    public String toString() {
      return myId + " - " + myDisplayName;
    }
  }
}
