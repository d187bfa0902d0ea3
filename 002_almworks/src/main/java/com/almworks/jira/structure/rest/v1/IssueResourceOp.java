/*
 * Holds the parsed JSON body of an operation. setInput parses it once through JSONRequest and
 * throws an ErrorResponseException carrying the ready-made error response when no object results.
 * getInput and getInputString then expose the object and the raw text.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.Reader;

public abstract class IssueResourceOp {
  private JSONRequest myInputRequest;
  private JSONObject myInput;

  public void setInput(Reader jsonContent) throws ErrorResponseException {
    // setInput is meant to run at most once per instance.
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
    // Before setInput the raw input reads as an empty string.
    if (myInputRequest == null)
      return "";
    return myInputRequest.getInput();
  }
}
