/*
 * Holds a table of issue values at one data version: a header of field names, a list of aggregate
 * names, and rows that each pair an issue id with an array of cell strings.
 */
package com.almworks.jira.structure.rest.data;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueData {
  @XmlElement
  public long version;

  @XmlElement
  public List<String> fields;

  @XmlElement
  public List<String> aggregates;

  @XmlElement
  public List<Row> issues;

  @Override
  public String toString() {
    // Prints only the sizes, with - for a null list, so 3 fields and 20 rows show as
    // RestIssueData[3x20] and logs avoid dumping every cell.
    return "RestIssueData[" + (fields == null ? "-" : fields.size()) + "x" + (issues == null ? "-" : issues.size())
      + "]";
  }

  /**
   * Prints fields and every row in full, but leaves out version and aggregates.
   */
  public String toLargeString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("RestIssueData{");
    sb.append("fields=").append(fields);
    sb.append(", issueCells=").append(issues);
    sb.append('}');
    return sb.toString();
  }

  public static class Row {
    @XmlElement
    public long issue;

    @XmlElement
    public String[] cells;

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("{issue=").append(issue);
      // The array is wrapped with Arrays.asList so its elements print instead of an array identity
      // string.
      sb.append(", cells=").append(cells == null ? null : Arrays.asList(cells));
      sb.append('}');
      return sb.toString();
    }
  }
}
