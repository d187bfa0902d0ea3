package com.almworks.structure.pages.handler;

import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.pages.ConfluenceResponse;
import com.almworks.structure.pages.error.ConfluenceHttpError;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class XmlRpcResponseHandlerTest {
  /**
   * The handler gets a supplier that yields null; these tests only feed fixed response strings to
   * getResult.
   */
  private final XmlRpcResponseHandler myHandler = new XmlRpcResponseHandler(() -> null);

  @Test
  void resultStructIsTheResponse() throws Exception {
    // The struct inside params becomes the response map; only the title member is checked.
    ConfluenceResponse<MapObject> r = myHandler.getResult("<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>"
      + "<member><name>title</name><value><string>Home</string></value></member>"
      + "<member><name>id</name><value><int>42</int></value></member>"
      + "</struct></value></param></params></methodResponse>");
    assertTrue(r.isOk());
    assertEquals("Home", r.getResponse().getString("title"));
  }

  @Test
  void faultBecomesHttp400WithoutExceptionPrefixes() throws Exception {
    ConfluenceResponse<MapObject> r = myHandler.getResult("<methodResponse><fault><value><struct>"
      + "<member><name>faultCode</name><value><int>0</int></value></member>"
      + "<member><name>faultString</name><value>java.lang.Exception: a.RemoteException: No such page</value></member>"
      + "</struct></value></fault></methodResponse>");
    assertFalse(r.isOk());
    ConfluenceHttpError error = (ConfluenceHttpError) r.getError();
    assertEquals(400, error.getStatusCode());
    // Both leading exception-name prefixes are expected to be stripped from the fault text.
    assertEquals("No such page", error.getMessage());
  }
}
