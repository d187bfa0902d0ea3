package com.almworks.structure.pages.error;

/**
 * Confluence refused an XML-RPC call because its remote API is not enabled.
 */
public class ConfluenceRpcDisabledError extends ConfluenceBaseError {
  /**
   * No details are carried; the fixed message is all there is.
   */
  public ConfluenceRpcDisabledError() {
    super("Remote API is not enabled in Confluence");
  }
}
