/*
 * Immutable value holding one custom day period: an id, a summary and start and finish timestamps
 * as longs. Equality, hashing and the text form all use these four fields, so two events with the
 * same values are interchangeable in sets and as map keys.
 */
package com.almworks.structure.gantt.calendar.integration;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Allows you to define your own days off
 * Each event has ID, summary, start and finish timestamp
 * @apiviz.stereotype valueobject
 */
public class CustomDayEvent {
  private final String myId;
  private final String mySummary;
  private final long myStart;
  private final long myFinish;

  public CustomDayEvent(String id, String summary, long start, long finish) {
    myId = id;
    mySummary = summary;
    myStart = start;
    myFinish = finish;
  }

  public String getId() {
    return myId;
  }

  public String getSummary() {
    return mySummary;
  }

  public long getStart() {
    return myStart;
  }

  public long getFinish() {
    return myFinish;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class match, not instanceof, so an instance of a subclass is never equal to a plain
    // CustomDayEvent, even when all fields match.
    if (o == null || getClass() != o.getClass()) return false;

    CustomDayEvent event = (CustomDayEvent) o;

    return new EqualsBuilder()
      .append(myStart, event.myStart)
      .append(myFinish, event.myFinish)
      .append(myId, event.myId)
      .append(mySummary, event.mySummary)
      .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal events always land in the same
    // hash bucket.
    return new HashCodeBuilder(17, 37)
      .append(myId)
      .append(mySummary)
      .append(myStart)
      .append(myFinish)
      .toHashCode();
  }

  @Override
  public String toString() {
    return new StringBuilder("HolidayEvent{")
      .append("id='").append(myId).append('\'')
      .append(", summary='").append(mySummary).append('\'')
      .append(", start=").append(myStart)
      .append(", finish=").append(myFinish)
      .append('}').toString();
  }
}
