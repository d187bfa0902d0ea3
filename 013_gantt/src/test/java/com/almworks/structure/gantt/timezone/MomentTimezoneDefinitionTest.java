package com.almworks.structure.gantt.timezone;

import org.junit.jupiter.api.Test;

import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.*;

/** Time zones in Moment.timezone's packed form, as the chart's client reads them. */
class MomentTimezoneDefinitionTest {
  private final TimezoneDefinitionProvider provider = new MomentTimezoneDefinitionGenerator();

  @Test
  void aFixedZoneHasOnePeriod() {
    // A fixed zone has one abbreviation, one offset of 0, index list "0" and no untils.
    assertEquals("UTC|UTC|0|0|", provider.getTimezoneDefinition(ZoneId.of("UTC"), 2026));
  }

  @Test
  void summerTimeAlternatesUpToTheYearGiven() {
    String[] parts = provider.getTimezoneDefinition(ZoneId.of("Europe/Berlin"), 2026).split("\\|");
    assertEquals("Europe/Berlin", parts[0]);
    // Indexes into the abbreviation list; the same index picks that abbreviation's offset in
    // parts[2].
    int cet = java.util.Arrays.asList(parts[1].split(" ")).indexOf("CET");
    int cest = java.util.Arrays.asList(parts[1].split(" ")).indexOf("CEST");
    // one hour and two hours east of UTC: -60 and -120 minutes west, in base 60
    assertEquals("-10", parts[2].split(" ")[cet]);
    assertEquals("-20", parts[2].split(" ")[cest]);
    String untils = parts[4];
    // the last period starts on 2026-10-25 01:00 UTC (summer time ends): the untils add up to it
    long sum = 0;
    // Untils are deltas, so their sum is the epoch second at which the last period starts.
    for (String until : untils.split(" ")) sum += seconds(until);
    assertEquals(java.time.Instant.parse("2026-10-25T01:00:00Z").getEpochSecond(), sum);
    // parts[3] holds each period's abbreviation index as one base-60 digit, so the last period
    // must use CET's.
    assertTrue(parts[3].endsWith(String.valueOf("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWX".charAt(cet))));
  }

  /** Base-60 minutes (with an optional fractional digit of seconds) as seconds. */
  private static long seconds(String digits) {
    String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWX";
    String[] parts = digits.replace("-", "").split("\\.");
    long value = 0;
    for (char c : parts[0].toCharArray()) value = value * 60 + alphabet.indexOf(c);
    // One fractional digit adds seconds: "1a.3" is (1×60+10)×60+3 = 4203 seconds.
    value = value * 60 + (parts.length > 1 ? alphabet.indexOf(parts[1].charAt(0)) : 0);
    return digits.startsWith("-") ? -value : value;
  }
}
