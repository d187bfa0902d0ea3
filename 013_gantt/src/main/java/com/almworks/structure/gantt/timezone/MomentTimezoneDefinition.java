package com.almworks.structure.gantt.timezone;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A time zone in the packed form of the Moment.timezone library: {@code name|abbreviations|offsets|indices|untils}.
 * Offsets are minutes west of UTC, in base 60 (seconds as a fractional digit); indices name each period's
 * abbreviation and offset; untils are the periods' ends in minutes since the epoch, the first one whole and the others
 * as the difference from the one before, in base 60 (the last period has no end). Transitions are taken up to the end of the given year.
 */
public class MomentTimezoneDefinition {
  private static final String BASE60 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWX";
  private static final DateTimeFormatter ABBREVIATION = DateTimeFormatter.ofPattern("zzz", Locale.ENGLISH);

  private final ZoneId myZone;
  private final List<String> myAbbreviations = new ArrayList<>();
  private final List<Integer> myOffsets = new ArrayList<>();
  private final StringBuilder myIndices = new StringBuilder();
  private final List<Long> myUntils = new ArrayList<>();

  private MomentTimezoneDefinition(ZoneId zone) {
    myZone = zone;
  }

  public static MomentTimezoneDefinition of(ZoneId zone, int maxRulesUntilYear) {
    MomentTimezoneDefinition definition = new MomentTimezoneDefinition(zone);
    ZoneRules rules = zone.getRules();
    // The limit is the first instant of the following year in the zone's own time, so the whole of
    // maxRulesUntilYear is included. For 2037, it is 2038-01-01 00:00 local.
    Instant limit = ZonedDateTime.of(maxRulesUntilYear + 1, 1, 1, 0, 0, 0, 0, zone).toInstant();
    // With no historical transitions, the first one after 1800 is asked of the rules. A zone with
    // no transitions at all gets one open period at its epoch offset.
    ZoneOffsetTransition transition = rules.getTransitions().isEmpty()
      ? rules.nextTransition(Instant.parse("1800-01-01T00:00:00Z")) : rules.getTransitions().get(0);
    Instant start = null;
    // The offset before the first transition belongs to the earliest period.
    ZoneOffset offset = transition == null ? rules.getOffset(Instant.EPOCH) : transition.getOffsetBefore();
    while (transition != null && transition.getInstant().isBefore(limit)) {
      definition.period(start, offset, transition.getInstant());
      start = transition.getInstant();
      offset = transition.getOffsetAfter();
      transition = rules.nextTransition(start);
    }
    // The last period is open-ended, so there is always one until fewer than there are indices.
    definition.period(start, offset, null);
    return definition;
  }

  private void period(Instant start, ZoneOffset offset, Instant until) {
    // The abbreviation is taken at a moment inside the period: its start, or one second before its
    // end for the first period.
    Instant at = start != null ? start : until != null ? until.minusSeconds(1) : Instant.EPOCH;
    // the local mean time before a zone's first transition has no name of its own
    String abbreviation = start == null && until != null ? "LMT" : ABBREVIATION.format(ZonedDateTime.ofInstant(at, myZone)).replace(' ', '_');
    // Stored as seconds west, so UTC+1 is -3600, printed as "-10", and UTC+5:30 is -19800, printed
    // as "-5u".
    int secondsWest = -offset.getTotalSeconds();
    int index = 0;
    while (index < myOffsets.size() && !(myOffsets.get(index) == secondsWest && myAbbreviations.get(index).equals(abbreviation))) index++;
    if (index == myOffsets.size()) {
      myOffsets.add(secondsWest);
      myAbbreviations.add(abbreviation);
    }
    // Each index is a single base-60 digit, so there can be at most 60 distinct
    // offset/abbreviation pairs.
    myIndices.append(BASE60.charAt(index));
    // Kept in epoch seconds. The conversion to minutes happens in base60 on output.
    if (until != null) myUntils.add(until.getEpochSecond());
  }

  /** Seconds as minutes in base 60, the seconds as one fractional digit when there are any. */
  private static String base60(long seconds) {
    long rest = Math.abs(seconds) / 60;
    StringBuilder digits = new StringBuilder(rest == 0 ? "0" : "");
    for (; rest > 0; rest /= 60) digits.insert(0, BASE60.charAt((int) (rest % 60)));
    // For example, 90 seconds gives "1.u": one minute, plus 30 as the fractional digit.
    if (Math.abs(seconds) % 60 != 0) digits.append('.').append(BASE60.charAt((int) (Math.abs(seconds) % 60)));
    return seconds < 0 ? "-" + digits : digits.toString();
  }

  @Override
  public String toString() {
    List<String> offsets = new ArrayList<>();
    for (int offset : myOffsets) offsets.add(base60(offset));
    List<String> untils = new ArrayList<>();
    // The first until is measured from 0, so it is printed whole. Each later one is the difference
    // from the one before.
    long previous = 0;
    for (long until : myUntils) {
      untils.add(base60(until - previous));
      previous = until;
    }
    return myZone.getId() + "|" + String.join(" ", myAbbreviations) + "|" + String.join(" ", offsets) + "|" + myIndices
      + "|" + String.join(" ", untils);
  }
}
