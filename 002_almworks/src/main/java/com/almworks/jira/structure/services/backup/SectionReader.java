/*
 * Base for readers of one section of a streaming XML backup: read() steps the javolution reader
 * forward, hands every start element to element() and every other end element to endElement(), and
 * stops at the first end element named like the section tag or at end of document. finish() is
 * then always called, and other event types such as text are skipped.
 */
package com.almworks.jira.structure.services.backup;

import javolution.text.CharArray;
import javolution.xml.stream.XMLStreamException;
import javolution.xml.stream.XMLStreamReader;

public abstract class SectionReader {
  private final String mySectionTag;
  private final XMLStreamReader myReader;

  public SectionReader(String sectionTag, XMLStreamReader reader) {
    mySectionTag = sectionTag;
    myReader = reader;
  }

  /**
   * Expects the reader to be inside the section already, since the first step is next(); the
   * section's own end tag is consumed here and never passed to endElement().
   */
  public void read() throws XMLStreamException {
    boolean finished = false;
    // If the document ends before the section closes, the loop still stops and finish() still
    // runs.
    while (!finished && myReader.getEventType() != XMLStreamReader.END_DOCUMENT) {
      switch (myReader.next()) {
      case XMLStreamReader.START_ELEMENT: {
        CharArray name = myReader.getLocalName();
        element(name, myReader);
        break;
      }
      case XMLStreamReader.END_ELEMENT: {
        CharArray ename = myReader.getLocalName();
        if (ename.equals(mySectionTag)) {
          finished = true;
          break;
        }
        endElement(ename, myReader);
        break;
      }}
    }
    finish(myReader);
  }

  protected void finish(XMLStreamReader reader) throws XMLStreamException {
  }

  protected abstract void element(CharArray name, XMLStreamReader reader) throws XMLStreamException;

  protected void endElement(CharArray name, XMLStreamReader reader) throws XMLStreamException {
  }
}
