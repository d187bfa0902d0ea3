package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.util.IntRange;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What the formula editor shows of a formula: whether it is valid and resolved, where a syntax error is and what
 * could stand there, where each name is used, comments, and the other errors by place.
 */
@XmlRootElement
public class RestExprValidationResult {
  @XmlElement
  public String expr;

  @XmlElement
  public boolean valid;

  @XmlElement
  public boolean resolved;

  /**
   * Null when there is no syntax error; boxed so that absence differs from offset 0.
   */
  @XmlElement
  public Integer errorIndex;

  /**
   * What the parser would accept at errorIndex.
   */
  @XmlElement
  public List<String> expectedTokens;

  @XmlElement
  public List<ExprNameUsage> variables;

  @XmlElement
  public List<ExprNameUsage> functions;

  @XmlElement
  public List<ExprNameUsage> aggregations;

  @XmlElement
  public List<ExprRange> comments;

  @XmlElement
  public List<ExprRange> errors;

  /**
   * A stretch of the formula's text ([from, to)), with the error found there, if any.
   */
  public static class ExprRange {
    /**
     * Half-open: from is the first character, to the one after the last; "abc" at the start is
     * from 0, to 3.
     */
    @XmlElement
    public int from;

    @XmlElement
    public int to;

    @XmlElement
    public String error;

    /**
     * Copies the range ends; error may be null for a plain usage or comment range.
     */
    public static ExprRange create(IntRange range, String error) {
      ExprRange r = new ExprRange();
      r.from = range.getFrom();
      r.to = range.getTo();
      r.error = error;
      return r;
    }
  }

  /**
   * A name the formula uses (variable, function, aggregation) and where.
   */
  public static class ExprNameUsage {
    @XmlElement
    public String name;

    @XmlElement
    public List<ExprRange> usage;

    @XmlElement
    public boolean resolved;

    /** Where a local variable is declared. */
    @XmlElement
    public ExprRange declaration;

    @XmlElement
    public String description;

    @XmlElement
    public String documentationUrl;
  }
}
