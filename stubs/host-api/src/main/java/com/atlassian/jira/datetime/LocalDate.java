/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.datetime;

public final class LocalDate {
    private final long myEpochDays;
    public LocalDate(long epochDays) { myEpochDays = epochDays; }
    public LocalDate(int year, int month, int day) { myEpochDays = java.time.LocalDate.of(year, month, day).toEpochDay(); }
    public long getEpochDays() { return myEpochDays; }
    public int getYear() { return java.time.LocalDate.ofEpochDay(myEpochDays).getYear(); }
    public int getMonth() { return java.time.LocalDate.ofEpochDay(myEpochDays).getMonthValue(); }
    public int getDay() { return java.time.LocalDate.ofEpochDay(myEpochDays).getDayOfMonth(); }
    public boolean equals(Object o) { return o instanceof LocalDate && ((LocalDate) o).myEpochDays == myEpochDays; }
    public int hashCode() { return Long.hashCode(myEpochDays); }
    public String toString() { return java.time.LocalDate.ofEpochDay(myEpochDays).toString(); }
}
