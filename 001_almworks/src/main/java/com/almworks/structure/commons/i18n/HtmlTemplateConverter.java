/*
 * Turns the <template id="..."> blocks of an HTML document into a JavaScript snippet that stores
 * each template's text under window.almworks.template. convert reads an optional body id as a
 * dotted key prefix. For each template match, it trims every line, drops blank ones and hands the
 * rest to an HtmlTemplateJs accumulator. The accumulator writes a header once, then one array-join
 * assignment per distinct id. Duplicate ids and encoding errors become warnings rather than
 * exceptions.
 */
package com.almworks.structure.commons.i18n;

import com.almworks.structure.commons.util.JavascriptEncoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTemplateConverter {
  public static final Pattern BODY = Pattern
    .compile("<body\\s+id=\"([\\w\\.\\-]+)\"\\s*>", Pattern.CASE_INSENSITIVE);
  public static final Pattern TEMPLATE = Pattern.compile("<template\\s+id=\"([\\w\\.\\-]+)\"\\s*>(.*?)</template\\s*>",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  public static HtmlTemplateJs convert(CharSequence original, String location) {
    // Only the first body tag with an id is used; for example, body id "issue.view" and template
    // id "row" give the key "issue.view.row", and with no such body tag the key is just "row".
    String prefix = getPrefix(original);
    Matcher matcher = TEMPLATE.matcher(original);
    HtmlTemplateJs templateJs = new HtmlTemplateJs();
    templateJs.writeStart(location);
    while (matcher.find()) {
      String id = prefix + matcher.group(1);
      List<String> lines = getTemplateLines(matcher.group(2));
      templateJs.writeTemplate(id, location, lines);
    }
    return templateJs;
  }

  private static String getPrefix(CharSequence original) {
    Matcher m = BODY.matcher(original);
    if (m.find())
      return m.group(1) + ".";
    return "";
  }

  private static List<String> getTemplateLines(String template) {
    // Splitting on each CR or LF separately leaves an empty piece for every CRLF pair, which the
    // blank-line check below discards; trimming also removes indentation.
    String[] lines = template.split("[\\n\\r]");
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    ArrayList<String> r = new ArrayList<String>(lines.length);
    for (String line : lines) {
      line = line.trim();
      if (line.length() > 0)
        r.add(line);
    }
    return r;
  }

  public static class HtmlTemplateJs {
    private final StringBuilder myBuilder = new StringBuilder();
    private final Set<String> myIds = new HashSet<String>();
    private final List<String> myWarnings = new ArrayList<String>();

    private void writeStart(String location) {
      myBuilder.append("/* Generated");
      if (location != null)
        myBuilder.append(" from ").append(location);
      myBuilder.append(" on ").append(new Date()).append(" */\n");
      myBuilder.append("if (!window.almworks) window.almworks = {};\n" +
        "if (!window.almworks.template) window.almworks.template = {};\n");
    }

    private void writeTemplate(String id, String location, List<String> lines) {
      // Set.add returns false for an id already seen, so the first template with a given id wins
      // and later ones only add a warning.
      if (myIds.add(id)) {
        myBuilder.append("window.almworks.template['").append(id).append("'] = [");
        String prefix = "";
        for (String line : lines) {
          JavascriptEncoder.EncodedString encoded = JavascriptEncoder.encodeString(line);
          // The encoded value is appended whether or not encoding reported an error, so the
          // warning accompanies output rather than replacing it.
          if (encoded.hasError()) {
            myWarnings.add("cannot encode '" + location + "': " + encoded.getError().getMessage());
          }
          myBuilder.append(prefix).append(encoded);
          prefix = ",";
        }
        // A template with no non-blank lines produces "[].join('\n')", which evaluates to an empty
        // string.
        myBuilder.append("].join('\\n');\n");
      } else {
        myWarnings.add("ignoring duplicate template '" + id + "' from " + location);
      }
    }

    public String getResult() {
      return myBuilder.toString();
    }

    public Set<String> getIds() {
      return Collections.unmodifiableSet(myIds);
    }

    public List<String> getWarnings() {
      return Collections.unmodifiableList(myWarnings);
    }

    public boolean hasWarnings() {
      return !myWarnings.isEmpty();
    }
  }
}
