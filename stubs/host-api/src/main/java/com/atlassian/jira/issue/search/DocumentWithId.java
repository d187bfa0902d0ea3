/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. Signatures name only Lucene classes that Lucene 3 and Lucene 7 both have, so the index bridges of both versions compile against it. */
package com.atlassian.jira.issue.search;

import org.apache.lucene.document.Document;

/** A found index document with the Lucene id it has in the index. */
public class DocumentWithId {
  private final Document myDocument;
  private final int myDocId;

  public DocumentWithId(Document document, int docId) {
    myDocument = document;
    myDocId = docId;
  }

  public Document getDocument() {
    return myDocument;
  }

  public int getDocId() {
    return myDocId;
  }

  @Override
  public String toString() {
    return "doc#" + myDocId;
  }
}
