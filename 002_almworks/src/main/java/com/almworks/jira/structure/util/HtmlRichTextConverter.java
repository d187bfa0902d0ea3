/*
 * Turns an HTML fragment into plain text plus formatting metadata. Jsoup first cuts the fragment
 * down to a few inline tags. The result is then scanned character by character: text goes into the
 * caller's buffer, and each tag is reported at the current buffer offset. Opening and closing tags
 * go to a DecorationCollector, which builds FormattingRun ranges, either one run per element or
 * non-overlapping runs that carry the whole open-tag stack; img tags become Insert markers
 * instead. Spaces collapse during the scan and a trailing one is trimmed, with runs clipped to
 * match.
 */
package com.almworks.jira.structure.util;

import com.google.common.collect.ImmutableSet;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlRichTextConverter {
  private static final Logger logger = LoggerFactory.getLogger(HtmlRichTextConverter.class);

  /**
   * Matches one name=value attribute whose value is double-quoted, single-quoted or bare; a name
   * with no value never matches, so it yields no parameter.
   */
  private static final Pattern ATTRIBUTE =
      Pattern.compile("(?<name>[a-zA-Z][a-zA-Z0-9_\\-]*)(?:\\s*=\\s*(?:\"(?<valdq>[^\"]+)\"|'(?<valsq>[^']+)'|(?<valuq>[^\\s\"'=<>`]+)))");

  private static final Safelist ALLOWED_TAGS = Safelist.none()
      .addTags("em", "i", "strong", "b", "ins", "del", "sub", "sup", "font", "tt", "cite", "img", "div")
      .addAttributes("font", "color", "size", "face")
      .addAttributes("img", "src", "class", "height", "width")
      .addAttributes("div", "class", "style");

  private static final Document.OutputSettings CLEANUP_SETTINGS = new Document.OutputSettings().prettyPrint(false);
  /**
   * Tags named here become point Insert markers with no closing counterpart and never reach the
   * collector.
   */
  private static final Set<String> INSERTS = ImmutableSet.of("img");

  /**
   * Run and insert offsets are positions in outputText, so text already in the buffer shifts them
   * all. Null or empty html is a successful no-op. Any exception, including the ParseException
   * from an unterminated tag, gives false.
   */
  public boolean convert(String html, boolean combinedRuns, @NotNull StringBuilder outputText, @NotNull List<FormattingRun> outputRuns, @NotNull List<Insert> outputInserts) {
    if (html == null || html.length() == 0)
      return true;
    int startPosition = outputText.length();
    try {
      DecorationCollector collector = combinedRuns ? new CombiningCollector(outputRuns) : new NonCombiningCollector(outputRuns);
      String clean = htmlCleanup(html);
      convert0(clean, outputText, collector, outputInserts);
      return true;
    } catch (Exception e) {
      if (logger.isTraceEnabled())
        logger.trace("problem converting html value [" + html + "]", e);
      // Drops the text this call appended, restoring the buffer to its length on entry.
      outputText.setLength(startPosition);
      return false;
    }
  }

  private void convert0(String html, StringBuilder outputText, DecorationCollector collector, List<Insert> outputInserts) throws ParseException {
    // Starting true drops a leading space of the fragment. After that it tracks whether the output
    // ends in a space, so a space opening the next chunk is skipped and spaces split by tags
    // collapse to one.
    boolean haveSpace = true;
    int start = outputText.length();
    char[] chars = html.toCharArray();
    int position = 0;
    while (position < chars.length) {
      if (chars[position] != '<') {
        String content = readContent(chars, position);
        // Entities are decoded only after the chunk is cut at '<', so an escaped '<' in text ends
        // up literal without being read as a tag.
        String unescaped = Parser.unescapeEntities(content, false);
        if (!unescaped.isEmpty()) {
          if (haveSpace) {
            if (unescaped.charAt(0) == ' ') unescaped = unescaped.substring(1);
          }
          if (!unescaped.isEmpty())
            haveSpace = unescaped.charAt(unescaped.length() - 1) == ' ';
        }
        outputText.append(unescaped);
        // Advances by the raw chunk length, not the decoded one, because position indexes the
        // cleaned html.
        position += content.length();
      }
      if (position >= chars.length) break;
      if (position + 1 == chars.length) throw new ParseException("'<' can't be the last symbol in html", position);
      if (chars[position + 1] != '/') {
        String tag = readTag(chars, position + 1);
        Decoration decoration = parseDecoration(tag);
        // An image adds no text; clearing haveSpace keeps a space that directly follows it.
        if (INSERTS.contains(decoration.tag)) {
          outputInserts.add(new Insert(outputText.length(), decoration));
          haveSpace = false;
        } else {
          collector.startTag(decoration, outputText.length());
        }
        // Skips '<', the tag body and '>'; a closing tag also skips '/', hence +3 below.
        position += tag.length() + 2;
      } else {
        String tag = readTag(chars, position + 2);
        collector.endTag(tag, outputText.length());
        position += tag.length() + 3;
      }
    }

    // Example: cleaned " a <b>b </b> " gives "a " (leading space dropped). b starts at 2, "b "
    // makes "a b ", and b ends at 4. The last " " is dropped, and the trim leaves "a b" with b
    // clipped to [2,3).
    if (haveSpace) {
      int length = outputText.length() - 1;
      // False when this call appended nothing, so text already in the buffer is never shortened.
      if (length >= start) {
        outputText.setLength(length);
        collector.trimToLength(length);
      }
    }
  }

  private String readContent(char[] chars, int from) {
    int to = from;
    while (to < chars.length && chars[to] != '<')
      to++;
    return new String(chars, from, to - from);
  }

  /**
   * Returns the characters between from and the next '>'; a missing '>' throws, which convert
   * turns into false.
   */
  private String readTag(char[] chars, int from) throws ParseException {
    int to = from;
    while (to < chars.length && chars[to] != '>')
      to++;
    if (to == chars.length)
      throw new ParseException("Bad html tags formatting", from);
    return new String(chars, from, to - from);
  }

  /**
   * Text before the first space is the tag name; the rest is matched as attributes, with entities
   * decoded. For a repeated name the last value wins. Example: font color="red" size=3 gives font
   * with {color=red, size=3}.
   */
  private Decoration parseDecoration(String tag) {
    int space = tag.indexOf(' ');
    if (space < 0) return new Decoration(tag);
    Map<String, String> params = new LinkedHashMap<String, String>();
    Matcher m = ATTRIBUTE.matcher(tag.substring(space + 1));
    while (m.find()) {
      params.put(m.group("name"), Parser.unescapeEntities(ObjectUtils.firstNonNull(m.group("valuq"), m.group("valdq"), m.group("valsq")), true));
    }
    return new Decoration(tag.substring(0, space), params);
  }

  /**
   * Removes tags and attributes outside ALLOWED_TAGS, then turns each whitespace run into one
   * space, so convert0 only ever drops a single leading or trailing space.
   */
  private String htmlCleanup(String html) {
    String escaped = Jsoup.clean(html, "", ALLOWED_TAGS, CLEANUP_SETTINGS);
    // Cleanup runs with pretty printing off, so the output adds no newlines or indentation of its
    // own; this removes only the "&nbsp;" spelling of a non-breaking space.
    return escaped.replaceAll("&nbsp;", " ").replaceAll("\\s+", " ");
  }


  /**
   * Turns start and end events, each at an output offset, into runs appended to the caller's list;
   * a run with no text between its boundaries is not emitted.
   */
  private static abstract class DecorationCollector {
    protected final List<FormattingRun> myOutput;

    protected DecorationCollector(List<FormattingRun> output) {
      myOutput = output;
    }

    protected abstract void startTag(Decoration decoration, int offset);

    protected abstract void endTag(String tag, int offset);

    /**
     * Runs reaching past len are clipped to end at len; those starting at or after len are
     * removed. Example: len 3 turns [2,4) into [2,3) and drops [3,4).
     */
    protected void trimToLength(int len) {
      for (Iterator<FormattingRun> it = myOutput.iterator(); it.hasNext();) {
        FormattingRun fr = it.next();
        if (fr.endOffset > len) {
          if (fr.startOffset >= len) {
            it.remove();
          } else {
            fr.endOffset = len;
          }
        }
      }
    }
  }

  /**
   * One single-decoration run per element, so nested elements overlap. Runs are emitted at their
   * end tag, inner first: <b>x<i>y</i></b> gives i [1,2), then b [0,2).
   */
  private static class NonCombiningCollector extends DecorationCollector {
    /**
     * Open elements, innermost last; end tags must close them in reverse order, which the asserts
     * check.
     */
    private final List<FormattingRun> myStack = new ArrayList<FormattingRun>();

    public NonCombiningCollector(List<FormattingRun> output) {
      super(output);
    }

    @Override
    protected void startTag(Decoration decoration, int offset) {
      myStack.add(new FormattingRun(offset, Collections.singletonList(decoration)));
    }

    @Override
    protected void endTag(String tag, int offset) {
      assert !myStack.isEmpty() : offset + ":</" + tag + ">";
      FormattingRun topmost = myStack.remove(myStack.size() - 1);
      assert tag.equals(topmost.decorations.get(0).tag) : tag + " " + topmost;
      if (offset > topmost.startOffset) {
        topmost.endOffset = offset;
        myOutput.add(topmost);
      }
    }
  }

  /**
   * Splits text at every tag boundary into non-overlapping runs, each carrying all open
   * decorations, outermost first. Example: <b>x<i>y</i>z</b> gives [0,1){b}, [1,2){b,i}, [2,3){b}.
   */
  private static class CombiningCollector extends DecorationCollector {
    /**
     * Run since the last boundary, holding the full open-tag stack; null while no tag is open.
     */
    private FormattingRun myCurrentRun;

    public CombiningCollector(List<FormattingRun> output) {
      super(output);
    }

    @Override
    protected void startTag(Decoration decoration, int offset) {
      if (myCurrentRun == null) {
        myCurrentRun = new FormattingRun(offset, Collections.<Decoration>emptyList());
      } else {
        // A start tag at the run's own start offset just joins its list, so tags opened together
        // make no empty run.
        if (offset > myCurrentRun.startOffset) {
          myCurrentRun.endOffset = offset;
          myOutput.add(myCurrentRun);
          myCurrentRun = new FormattingRun(offset, myCurrentRun.decorations);
        }
      }
      myCurrentRun.decorations.add(decoration);
    }

    @Override
    protected void endTag(String tag, int offset) {
      assert myCurrentRun != null : offset + ":</" + tag + ">";
      if (offset > myCurrentRun.startOffset) {
        myCurrentRun.endOffset = offset;
        myOutput.add(myCurrentRun);
      }
      // The next run copies the stack minus its top, which must be the closed tag; an emptied
      // stack leaves no current run.
      FormattingRun newRun = new FormattingRun(offset, myCurrentRun.decorations);
      Decoration topmost = newRun.decorations.remove(newRun.decorations.size() - 1);
      assert tag.equals(topmost.tag) : tag + " " + myCurrentRun;
      myCurrentRun = newRun.decorations.isEmpty() ? null : newRun;
    }
  }


  public static class Decoration {
    public String tag;
    public Map<String, String> parameters;

    public Decoration(String tag) {
      this(tag, Collections.<String, String>emptyMap());
    }

    public Decoration(@NotNull String tag, @NotNull Map<String, String> parameters) {
      this.tag = tag;
      this.parameters = parameters;
    }

    @Override
    public String toString() {
      return tag + (parameters.isEmpty() ? "" : parameters.entrySet().stream().map(Objects::toString).collect(Collectors.joining(",", "[", "]")));
    }
  }

  /**
   * Half-open range [startOffset, endOffset) in the output buffer; the constructor copies the
   * decorations, and endOffset stays 0 until a collector closes the run.
   */
  public static class FormattingRun {
    public int startOffset;
    public int endOffset;
    public List<Decoration> decorations;

    public FormattingRun(int startOffset, List<Decoration> decorations) {
      this.startOffset = startOffset;
      this.decorations = new ArrayList<Decoration>(decorations);
    }

    @Override
    public String toString() {
      return startOffset + ":" + endOffset + ":" + (
          decorations.size() == 1 ? decorations.get(0) : decorations.stream().map(Objects::toString).collect(Collectors.joining(",", "[", "]"))
      );
    }
  }

  /**
   * An img at offset in the output text; it takes no characters, so following text starts at the
   * same offset.
   */
  public static class Insert {
    public int offset;
    public Decoration decoration;

    public Insert(int offset, Decoration decoration) {
      this.offset = offset;
      this.decoration = decoration;
    }

    @Override
    public String toString() {
      return offset + ":" + decoration;
    }
  }

}
