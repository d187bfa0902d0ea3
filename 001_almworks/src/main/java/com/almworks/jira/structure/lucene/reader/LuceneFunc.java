/*
 * Converters, as shared La constants, that turn raw strings read from the Lucene issue index into
 * typed values or Jira objects, plus a few date and time conversions. The basic parsers return
 * null for empty, malformed or marker strings instead of throwing. Object-typed parsers are built
 * with supply, which chains a basic parser with a resolver from JiraFunc, so the id or key from
 * the first step is fed into the lookup. Only localDateToDate is a factory method, because it
 * captures a Jira component when it is called.
 */
package com.almworks.jira.structure.lucene.reader;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.La;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.datetime.LocalDate;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.LuceneUtils;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.NumberTools;

import static com.almworks.jira.structure.api.util.JiraFunc.ID_COMPONENT;
import static com.almworks.jira.structure.api.util.JiraFunc.ID_ISSUETYPE;
import static com.almworks.jira.structure.api.util.JiraFunc.ID_OPTION;
import static com.almworks.jira.structure.api.util.JiraFunc.ID_PRIORITY;
import static com.almworks.jira.structure.api.util.JiraFunc.ID_PROJECT;
import static com.almworks.jira.structure.api.util.JiraFunc.ID_RESOLUTION;
import static com.almworks.jira.structure.api.util.JiraFunc.ID_STATUS;
import static com.almworks.jira.structure.api.util.JiraFunc.ID_VERSION;
import static com.almworks.jira.structure.api.util.JiraFunc.USERKEY_APPLICATIONUSER;
import static com.almworks.jira.structure.api.util.StructureUtil.lvn;
import static org.apache.commons.lang.StringUtils.isEmpty;

public class LuceneFunc {
  /**
   * Keeps only strictly positive ids: a null from lvn, zero and negatives all become null, so "0"
   * or "-5" yield null while "10042" yields 10042.
   */
  public static final La<String, Long> PARSE_LONG_POSITIVE = new La<String, Long>() {
    @Override
    public Long la(String argument) {
      Long id = lvn(argument);
      return id == null || id <= 0 ? null : id;
    }
  };

  public static final La<String, Long> PARSE_LONG_NT = new La<String, Long>() {
    @Override
    public Long la(String argument) {
      // Decodes a long in NumberTools' fixed-width string encoding; any string whose length is not
      // STR_SIZE is rejected before decoding, and a malformed string of the right length ends up
      // as null through the caught exception.
      if (argument != null && argument.length() == NumberTools.STR_SIZE)
        try {
          return NumberTools.stringToLong(argument);
        } catch (NumberFormatException ignored) {
        }
      return null;
    }
  };

  public static final La<String, Double> PARSE_DOUBLE = new La<String, Double>() {
    @Override
    public Double la(String argument) {
      // Non-numeric text yields null instead of an exception.
      if (argument != null) {
        try {
          return Double.parseDouble(argument);
        } catch (NumberFormatException ignored) {
        }
      }
      return null;
    }
  };

  public static final La<String, Date> PARSE_DATE = new La<String, Date>() {
    @Override
    public Date la(String argument) {
      // Only null is guarded here; how malformed text is handled is left to LuceneUtils.
      return argument == null ? null : LuceneUtils.stringToDate(argument);
    }
  };

  public static final La<String, LocalDate> PARSE_LOCAL_DATE = new La<String, LocalDate>() {
    @Override
    public LocalDate la(String argument) {
      return argument == null ? null : LuceneUtils.stringToLocalDate(argument);
    }
  };

  /**
   * The Long from PARSE_LONG_POSITIVE becomes the input of the ID_PROJECT lookup; components,
   * versions and options below are resolved the same way.
   */
  public static final La<String, Project> PARSE_PROJECT = PARSE_LONG_POSITIVE.supply(ID_PROJECT);

  public static final La<String, ProjectComponent> PARSE_COMPONENT = PARSE_LONG_POSITIVE.supply(ID_COMPONENT);

  public static final La<String, Version> PARSE_VERSION = PARSE_LONG_POSITIVE.supply(ID_VERSION);

  public static final La<String, String> PARSE_ISSUECONSTANTID = new La<String, String>() {
    @Override
    public String la(String argument) {
      // Issue constant ids stay strings; an empty value and the literal "-1" both count as no
      // value, so the chained resolvers below only get other ids.
      return (isEmpty(argument) || "-1".equals(argument)) ? null : argument;
    }
  };

  public static final La<String, IssueType> PARSE_ISSUE_TYPE = PARSE_ISSUECONSTANTID.supply(ID_ISSUETYPE);

  public static final La<String, Status> PARSE_STATUS = PARSE_ISSUECONSTANTID.supply(ID_STATUS);

  public static final La<String, Priority> PARSE_PRIORITY = PARSE_ISSUECONSTANTID.supply(ID_PRIORITY);

  public static final La<String, Resolution> PARSE_RESOLUTION = PARSE_ISSUECONSTANTID.supply(ID_RESOLUTION);

  public static final La<String, String> PARSE_ASSIGNEEID = new La<String, String>() {
    @Override
    public String la(String argument) {
      // A stored "unassigned" is treated like an empty value and becomes null; the reporter and
      // creator parsers below do the same with their own marker strings.
      return (isEmpty(argument) || "unassigned".equals(argument)) ? null : argument;
    }
  };

  public static final La<String, String> PARSE_REPORTERID = new La<String, String>() {
    @Override
    public String la(String argument) {
      return (isEmpty(argument) || "issue_no_reporter".equals(argument)) ? null : argument;
    }
  };

  public static final La<String, String> PARSE_CREATORID = new La<String, String>() {
    @Override
    public String la(String argument) {
      return (isEmpty(argument) || "issue_anonymous_creator".equals(argument)) ? null : argument;
    }
  };

  public static final La<String, ApplicationUser> PARSE_USER = USERKEY_APPLICATIONUSER;

  public static final La<String, Option> PARSE_OPTION = PARSE_LONG_POSITIVE.supply(ID_OPTION);

  /**
   * Extracts one option id from a cascading value that may contain a "|" separator.
   */
  public static final La<String, Long> PARSE_CASCADE_OPTID = new La<String, Long>() {
    @Override
    public Long la(String argument) {
      if (StringUtils.isNotEmpty(argument)) {
        int separatorIndex = argument.indexOf("|");
        // "10|" (separator at the last position) yields the id before it, 10; "10|20" yields the
        // part after it, 20; "|20" (index 0) and text with no separator (index -1) fall through to
        // null.
        if (separatorIndex == argument.length() - 1) return PARSE_LONG_POSITIVE.la(argument.substring(0, separatorIndex));
        if (separatorIndex > 0) return PARSE_LONG_POSITIVE.la(argument.substring(separatorIndex + 1));
      }
      return null;
    }
  };

  public static final La<String, Option> PARSE_CASCADE_OPTION = PARSE_CASCADE_OPTID.supply(ID_OPTION);

  public static final La<Long, Long> SECONDS_TO_MILLIS = new La<Long, Long>() {
    @Override
    public Long la(Long argument) {
      // For example 90 becomes 90000; TimeUnit.toMillis saturates at Long.MAX_VALUE instead of
      // overflowing.
      return argument == null ? null : TimeUnit.SECONDS.toMillis(argument);
    }
  };

  public static final La<Date, Long> DATE_TO_LONG = new La<Date, Long>() {
    @Override
    public Long la(Date argument) {
      return argument == null ? null : argument.getTime();
    }
  };

  public static final La<Long, Timestamp> LONG_TO_TIMESTAMP = new La<Long, Timestamp>() {
    @Override
    public Timestamp la(Long argument) {
      return argument == null ? null : new Timestamp(argument);
    }
  };

  /**
   * DATE_TO_LONG's millisecond value is fed into LONG_TO_TIMESTAMP, giving a null-preserving Date
   * to Timestamp converter.
   */
  public static final La<Date, Timestamp> DATE_TO_TIMESTAMP = DATE_TO_LONG.supply(LONG_TO_TIMESTAMP);

  public static La<LocalDate, Date> localDateToDate() {
    // The component is looked up once per call of this method and captured; if it is unavailable,
    // the returned converter maps every input to null instead of failing, so callers that build it
    // once reuse one lookup.
    final JqlLocalDateSupport support = JiraComponents.getComponentOfType(JqlLocalDateSupport.class);
    return new La<LocalDate, Date>() {
      @Override
      public Date la(LocalDate argument) {
        return argument == null || support == null ? null :  support.convertToDate(argument);
      }
    };
  }
}
