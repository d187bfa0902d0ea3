/*
 * Keeps the JSON object parsed from a request body; setInput is meant to run once, and a parse
 * failure is thrown as an error response instead of being stored.
 */
package com.almworks.jira.structure.rest;

import com.atlassian.jira.util.json.JSONObject;

import java.io.Reader;

public abstract class IssueResourceOp {
  private JSONRequest myInputRequest;
  private JSONObject myInput;

  public void setInput(Reader jsonContent) throws ErrorResponseException {
    assert myInput == null : this;
    myInputRequest = JSONRequest.parse(jsonContent);
    myInput = myInputRequest.getObject();
    if (myInput == null)
      throw new ErrorResponseException(myInputRequest.getError());
  }

  public JSONObject getInput() {
    return myInput;
  }

  public String getInputString() {
    // Empty until setInput has run.
    if (myInputRequest == null)
      return "";
    return myInputRequest.getInput();
  }
}
