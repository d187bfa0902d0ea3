/*
 * Converts an HTML fragment into plain text appended to a StringBuilder, and can record which
 * element spans covered which part of that text as TextDecoration offsets. The input is wrapped in
 * a marker root element and parsed with Javolution's streaming XML reader. Start elements push a
 * decoration onto a stack, and end elements pop it and keep it only if it covered some text. After
 * parsing, trailing whitespace is trimmed and, if enabled, whitespace runs are collapsed, with
 * decoration offsets shifted to match.
 */
package com.almworks.jira.structure.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javolution.text.CharArray;
import javolution.xml.stream.XMLInputFactory;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlRichTextConvertor {
  private static final Logger logger = LoggerFactory.getLogger(HtmlRichTextConvertor.class);
  /**
   * Root element wrapped around every input; its own decoration is discarded when it closes.
   */
  private static final String MARKER = "converted__";

  /**
   * Reader factory with the entity table from createFactory; each convert call creates its own
   * reader from it.
   */
  private XMLInputFactory myFactory = createFactory();
  /**
   * When true, convert collapses each whitespace run to a single space after trimming the end.
   */
  private boolean myNormalizeWhitespace;

  /**
   * Half-open range [start, end) of builder offsets covered by one element, plus the element's
   * local name; the end is set only when the element closes.
   */
  public static class TextDecoration {
    private int myStartOffset;
    private int myEndOffset;
    private String myTag;

    private TextDecoration(int startOffset, String tag) {
      myStartOffset = startOffset;
      myTag = tag;
    }
    @SuppressWarnings({"unused"})
    public int getStartOffset() {
      return myStartOffset;
    }

    @SuppressWarnings({"unused"})
    public int getEndOffset() {
      return myEndOffset;
    }

    @SuppressWarnings({"unused"})
    public String getTag() {
      return myTag;
    }

    private void setEndOffset(int endOffset) {
      myEndOffset = endOffset;
    }

    @Override
    public String toString() {
      return myStartOffset + ":" + myEndOffset + ":" + myTag;
    }

    /**
     * Shifts offsets after the range [from, to) was replaced by one space, so delta chars
     * vanished; e.g. from=5, to=8 gives delta 2, offset 10 becomes 8 and offset 6 (inside the run)
     * becomes 5. Returns false when the range became empty so the caller drops it; a delta of zero
     * or less leaves offsets as they are.
     */
    private boolean adjustNormalization(int from, int to) {
      int delta = (to - from) - 1;
      if (delta <= 0)
        return true;
      if (myStartOffset >= to)
        myStartOffset -= delta;
      else if (myStartOffset >= from) {
        myStartOffset = from;
      }
      if (myEndOffset >= to)
        myEndOffset -= delta;
      else if (myEndOffset >= from)
        myEndOffset = from;
      return myStartOffset < myEndOffset;
    }
  }

  public void setNormalizeWhitespace(boolean normalizeWhitespace) {
    myNormalizeWhitespace = normalizeWhitespace;
  }

  /**
   * Registers nbsp as a plain space and installs a map that answers for every other entity name.
   */
  private static XMLInputFactory createFactory() {
    Map<String, String> entities = new DefaultingMap();
    entities.put("nbsp", " ");
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty("javolution.xml.stream.entities", entities);
    return factory;
  }

  /**
   * Any entity not put into the map resolves to its own source text "&name;", so it lands in the
   * output literally.
   */
  private static class DefaultingMap extends HashMap<String, String> {
    public String get(Object key) {
      String r = super.get(key);
      if (r == null)
        r = key == null ? null : "&" + key + ";";
      return r;
    }
  }

  /**
   * Appends after whatever textBuilder already holds and never touches that earlier content;
   * decorations may be null to skip span tracking. Null or empty html returns true without
   * appending. Returns false only when parsing failed and no text at all was produced.
   */
  public boolean convert(String html, StringBuilder textBuilder, List<TextDecoration> decorations) {
    if (html == null || html.length() == 0)
      return true;
    XMLStreamReader reader = null;
    int startPosition = textBuilder.length();
    Exception error = null;
    try {
      // Wrapping gives bare text or several sibling elements a single root, so the fragment parses
      // as one document.
      String s = "<" + MARKER + ">" + html + "</" + MARKER + ">";
      reader = myFactory.createXMLStreamReader(new StringReader(s));
      // Open elements, innermost last; null when the caller asked for no decorations.
      List<TextDecoration> decorationStack = decorations == null ? null : new ArrayList<TextDecoration>();
      while (reader.getEventType() != XMLStreamReader.END_DOCUMENT) {
        CharArray chars;
        switch (reader.next()) {
        case XMLStreamReader.START_ELEMENT:
          if (decorationStack != null) {
            chars = reader.getLocalName();
            // The span starts at the current builder length, i.e. at the first character the
            // element's content will add.
            decorationStack.add(new TextDecoration(textBuilder.length(), chars.toString()));
          }
          break;
        case XMLStreamReader.END_ELEMENT:
          if (decorationStack != null && !decorationStack.isEmpty()) {
            chars = reader.getLocalName();
            TextDecoration decoration = decorationStack.remove(decorationStack.size() - 1);
            assert chars.equals(decoration.myTag) : chars + " " + decoration.myTag;
            // Elements that produced no text, and the marker root, are not reported.
            if (textBuilder.length() > decoration.getStartOffset() && !chars.equals(MARKER)) {
              decoration.setEndOffset(textBuilder.length());
              decorations.add(decoration);
            }
          }
          break;
        case XMLStreamReader.CHARACTERS:
        case XMLStreamReader.ENTITY_REFERENCE:
        case XMLStreamReader.CDATA:
          chars = reader.getText();
          // if there is no non-whitespace character yet, skip leading whitespace in this case
          if (textBuilder.length() == startPosition) {
            int i = 0;
            while (i < chars.length() && Character.isWhitespace(chars.charAt(i)))
              i++;
            // If the chunk is entirely whitespace nothing is appended, so leading whitespace keeps
            // being skipped in the next chunk.
            textBuilder.append(i > 0 ? chars.subSequence(i, chars.length()) : chars);
          } else
            textBuilder.append(chars);
          break;
        case XMLStreamReader.SPACE:
          // Whitespace reported as ignorable is kept as a single space so words stay separated.
          textBuilder.append(' ');
          break;
        }
      }
    } catch (XMLStreamException e) {
      if (logger.isTraceEnabled()) logger.trace("problem converting html value [" + html + "]", e);
      // The error is recorded but text and decorations gathered so far are kept and still trimmed
      // below.
      error = e;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (XMLStreamException e) {
          // ignore
        }
      }
    }
    // Trimming runs before normalization so no decoration end points past the remaining text.
    trimEnd(textBuilder, decorations, startPosition);
    if (myNormalizeWhitespace)
      normalizeWhitespace(textBuilder, decorations, startPosition);
    return error == null || textBuilder.length() > startPosition;
  }

  /**
   * Scans from the converted text's start. A run of two or more whitespace chars becomes one space
   * and decorations are shifted; a lone tab or newline becomes a space with no offset change,
   * since the length stays the same. Example: "a \t b" has a run at 1..4, becomes "a b", and every
   * later offset moves back by 2.
   */
  private void normalizeWhitespace(StringBuilder builder, List<TextDecoration> decorations, int from) {
    while (from < builder.length()) {
      char c = builder.charAt(from);
      if (Character.isWhitespace(c)) {
        int i = from + 1;
        while (i < builder.length() && Character.isWhitespace(builder.charAt(i)))
          i++;
        if (i > from + 1 || c != ' ') {
          builder.replace(from, i, " ");
          if (i > from + 1 && decorations != null) {
            Iterator<TextDecoration> ii = decorations.iterator();
            while (ii.hasNext()) {
              TextDecoration decoration = ii.next();
              if (!decoration.adjustNormalization(from, i))
                ii.remove();
            }
          }
        }
        from += 2;
      } else
        from++;
    }
  }

  /**
   * Walks back from the end to the last non-whitespace char at or after startPosition and
   * truncates just after it. Decorations starting at or past the new length are removed and longer
   * ones are clamped to it. If only whitespace follows startPosition, no non-whitespace char is
   * found and nothing is truncated.
   */
  private void trimEnd(StringBuilder textBuilder, List<TextDecoration> decorations, int startPosition) {
    for (int i = textBuilder.length() - 1; i >= startPosition; i--) {
      if (!Character.isWhitespace(textBuilder.charAt(i))) {
        if (i < textBuilder.length() - 1) {
          int newLength = i + 1;
          textBuilder.setLength(newLength);
          // update decorations
          if (decorations != null) {
            Iterator<TextDecoration> ii = decorations.iterator();
            while (ii.hasNext()) {
              TextDecoration d = ii.next();
              if (d.getStartOffset() >= newLength)
                ii.remove();
              else if (d.getEndOffset() > newLength)
                d.setEndOffset(newLength);
            }
          }
        }
        break;
      }
    }
  }
}
