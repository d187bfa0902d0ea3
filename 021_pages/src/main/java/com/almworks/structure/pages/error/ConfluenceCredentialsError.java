package com.almworks.structure.pages.error;

import java.net.URI;

/**
 * The application link needs the user to authorise access; the URI is where the user does it.
 */
public class ConfluenceCredentialsError extends ConfluenceBaseError {
  private final String myUserKey;
  private final URI myAuthorisationUri;

  public ConfluenceCredentialsError(String userKey, URI authorisationUri) {
    // The message is fixed; the user key and URI say whose access is missing and where to grant
    // it.
    super("Credentials required");
    myUserKey = userKey;
    myAuthorisationUri = authorisationUri;
  }

  public String getUserKey() {
    return myUserKey;
  }

  public URI getAuthorisationUri() {
    return myAuthorisationUri;
  }
}
