/*
 * Holds shared converters that turn raw index strings into numbers, dates, Jira identifiers or
 * domain objects, plus a few date and time conversions. Every converter answers null for input it
 * rejects, including null input, instead of throwing. Sentinel strings are mapped to null as well.
 * The object-valued converters are built by chaining an identifier converter with a JiraFunc
 * lookup through supply.
 */
package com.almworks.structure.commons.lucene.reader;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lucene.CommonsLuceneBridge;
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

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class LuceneFunc {

  public static final La<String, Long> PARSE_LONG_POSITIVE = new La<>() {
    @Override
    public Long la(String argument) {
      // Keeps the result of StructureUtil.lvn only when it is non-null and strictly positive, so
      // "0" and negative ids both give null.
      final Long value = StructureUtil.lvn(argument);
      return value != null && value > 0 ? value : null;
    }
  };

  public static final La<String, Long> PARSE_LONG_NT = new La<>() {
    @Override
    public Long la(String argument) {
      // Only 14-character strings reach NumberTools; "123" returns null without a call, and a
      // malformed 14-character string is turned into null by the catch.
      if (argument == null || argument.length() != 14) {
        return null;
      }

      try {
        return CommonsLuceneBridge.NumberTools.stringToLong(argument);
      } catch (NumberFormatException nfe) {
        return null;
      }
    }
  };

  public static final La<String, Double> PARSE_DOUBLE = new La<>() {
    @Override
    public Double la(String argument) {
      if (argument != null) {
        try {
          // Accepts anything Double.parseDouble accepts, including "NaN" and "Infinity";
          // unparseable text gives null.
          return Double.parseDouble(argument);
        } catch (NumberFormatException nfe) {
          return null;
        }
      }
      return null;
    }
  };

  public static final La<String, Date> PARSE_DATE = new La<>() {
    @Override
    public Date la(String argument) {
      return argument == null ? null : CommonsLuceneBridge.stringToDate(argument);
    }
  };

  public static final La<String, LocalDate> PARSE_LOCAL_DATE = new La<String, LocalDate>() {
    @Override
    public LocalDate la(String argument) {
      return argument == null ? null : CommonsLuceneBridge.stringToLocalDate(argument);
    }
  };


  public static final La<String, Project> PARSE_PROJECT = PARSE_LONG_POSITIVE.supply(JiraFunc.ID_PROJECT);
  public static final La<String, ProjectComponent> PARSE_COMPONENT = PARSE_LONG_POSITIVE.supply(JiraFunc.ID_COMPONENT);
  public static final La<String, Version> PARSE_VERSION = PARSE_LONG_POSITIVE.supply(JiraFunc.ID_VERSION);


  public static final La<String, String> PARSE_ISSUECONSTANTID = new La<>() {
    @Override
    public String la(String argument) {
      // Empty strings and "-1" both mean no constant, so the lookups built on this never see them.
      return StringUtils.isEmpty(argument) || "-1".equals(argument) ? null : argument;
    }
  };

  public static final La<String, IssueType> PARSE_ISSUE_TYPE = PARSE_ISSUECONSTANTID.supply(JiraFunc.ID_ISSUETYPE);
  public static final La<String, Status> PARSE_STATUS = PARSE_ISSUECONSTANTID.supply(JiraFunc.ID_STATUS);
  public static final La<String, Priority> PARSE_PRIORITY = PARSE_ISSUECONSTANTID.supply(JiraFunc.ID_PRIORITY);
  public static final La<String, Resolution> PARSE_RESOLUTION = PARSE_ISSUECONSTANTID.supply(JiraFunc.ID_RESOLUTION);

  public static final La<String, String> PARSE_ASSIGNEEID = new La<>() {
    @Override
    public String la(String argument) {
      // "unassigned" is treated like a missing assignee and yields null.
      return StringUtils.isEmpty(argument) || "unassigned".equals(argument) ? null : argument;
    }
  };

  public static final La<String, String> PARSE_REPORTERID = new La<>() {
    @Override
    public String la(String argument) {
      return StringUtils.isEmpty(argument) || "issue_no_reporter".equals(argument) ? null : argument;
    }
  };

  public static final La<String, String> PARSE_CREATORID = new La<>() {
    @Override
    public String la(String argument) {
      return StringUtils.isEmpty(argument) || "issue_anonymous_creator".equals(argument) ? null : argument;
    }
  };

  public static final La<String, ApplicationUser> PARSE_USER = JiraFunc.USERKEY_APPLICATIONUSER;

  public static final La<String, Option> PARSE_OPTION = PARSE_LONG_POSITIVE.supply(JiraFunc.ID_OPTION);

  public static final La<String, Long> PARSE_CASCADE_OPTID = new La<>() {
    @Override
    public Long la(String argument) {
      // Empty or null input falls straight through to null.
      if (StringUtils.isNotEmpty(argument)) {

        // A trailing pipe takes the part before it: "10|" gives 10. Otherwise the text after the
        // first pipe is taken: "10|20" gives 20. A string with no pipe ("10"), or with the pipe
        // first ("|20"), matches neither branch and returns null.
        int pipeIndex = argument.indexOf("|");
        if (pipeIndex == argument.length() - 1) {
          return PARSE_LONG_POSITIVE.la(argument.substring(0, pipeIndex));
        } else if (pipeIndex > 0) {
          return PARSE_LONG_POSITIVE.la(argument.substring(pipeIndex + 1));
        }

      }
      return null;
    }

  };

  public static final La<String, Option> PARSE_CASCADE_OPTION = PARSE_CASCADE_OPTID.supply(JiraFunc.ID_OPTION);


  public static final La<Long, Long> SECONDS_TO_MILLIS = new La<Long, Long>() {
    @Override
    public Long la(Long argument) {
      // TimeUnit saturates at Long.MAX_VALUE instead of overflowing; 5 becomes 5000.
      return argument == null ? null : TimeUnit.SECONDS.toMillis(argument);
    }
  };

  public static final La<Date, Long> DATE_TO_LONG = new La<>() {
    @Override
    public Long la(Date argument) {
      return argument == null ? null : argument.getTime();
    }
  };

  public static final La<Long, Timestamp> LONG_TO_TIMESTAMP = new La<>() {
    @Override
    public Timestamp la(Long argument) {
      return argument == null ? null : new Timestamp(argument);
    }
  };

  public static final La<Date, Timestamp> DATE_TO_TIMESTAMP = DATE_TO_LONG.supply(LONG_TO_TIMESTAMP);

  public static La<LocalDate, Date> localDateToDate() {
    // The component is looked up once per call of this method and captured by the returned
    // converter; if it is absent, that converter returns null for every argument.
    final JqlLocalDateSupport support = JiraComponents.getComponentOfType(JqlLocalDateSupport.class);
    return new La<LocalDate, Date>() {
      @Override
      public Date la(LocalDate argument) {
        return argument == null || support == null ? null : support.convertToDate(argument);
      }
    };
  }


}
