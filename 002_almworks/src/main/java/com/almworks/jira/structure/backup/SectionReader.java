package com.almworks.jira.structure.backup;

import javolution.text.CharArray;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

/**
 * Reads one XML section. It starts from the section's opening element and stops at the matching
 * end tag, or at END_DOCUMENT if the input is truncated. Each element met inside is given to
 * {@link #element}; an element that the reader does not want is passed over whole with
 * {@link #skipThisElement}.
 */
public abstract class SectionReader {
  private final String mySectionTag;
  private final XMLStreamReader myReader;

  public SectionReader(String sectionTag, XMLStreamReader reader) {
    mySectionTag = sectionTag;
    myReader = reader;
  }

  public void read() throws XMLStreamException {
    boolean finished = false;
    // The event is checked before next(), so a truncated document ends the loop instead of reading
    // past its end.
    while (!finished && myReader.getEventType() != XMLStreamReader.END_DOCUMENT) {
      switch (myReader.next()) {
      case XMLStreamReader.START_ELEMENT: {
        element(myReader.getLocalName(), myReader);
        break;
      }
      case XMLStreamReader.END_ELEMENT: {
        CharArray ename = myReader.getLocalName();
        // Only an end tag with the section's name ends the section; other end tags go to
        // endElement.
        if (ename.equals(mySectionTag)) {
          finished = true;
          break;
        }
        endElement(ename, myReader);
        break;
      }}
    }
    // finish runs even when the document ended early, so a subclass can reject what it got.
    finish(myReader);
  }

  /**
   * Called from {@link #element} while the reader is on the element's start tag: reads on to its
   * end tag, so neither the element nor anything inside it reaches this section reader.
   */
  protected void skipThisElement() throws XMLStreamException {
    // Depth 1 counts the start tag already read: in <a><b/></a>, b's start makes 2, b's end 1, a's
    // end 0.
    int depth = 1;
    while (depth > 0 && myReader.getEventType() != XMLStreamReader.END_DOCUMENT) {
      int event = myReader.next();
      if (event == XMLStreamReader.START_ELEMENT) {
        depth++;
      } else if (event == XMLStreamReader.END_ELEMENT) {
        depth--;
      }
    }
  }

  protected void finish(XMLStreamReader reader) throws XMLStreamException {
  }

  protected abstract void element(CharArray name, XMLStreamReader reader) throws XMLStreamException;

  protected void endElement(CharArray name, XMLStreamReader reader) throws XMLStreamException {
  }

  /** Reads a section without taking anything from it. */
  public static class Skipper extends SectionReader {
    public Skipper(String sectionTag, XMLStreamReader reader) {
      super(sectionTag, reader);
    }

    @Override
    protected void element(CharArray name, XMLStreamReader reader) throws XMLStreamException {
      skipThisElement();
    }
  }
}
