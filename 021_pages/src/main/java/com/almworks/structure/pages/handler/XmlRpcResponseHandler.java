/*
 * Parses a successful XML-RPC reply into a MapObject. The body is read into a DOM with a
 * per-thread parser and converted by XmlRpcUtil; the result is then either a fault or the params
 * part. A fault becomes a 400 ConfluenceHttpError whose message has its leading exception-class
 * prefixes removed. XML and IO failures are rethrown as ResponseException. For HTTP errors,
 * buildError recognises a 403 saying the remote API is disabled.
 */
package com.almworks.structure.pages.handler;

import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.pages.ConfluenceResponse;
import com.almworks.structure.pages.error.ConfluenceBaseError;
import com.almworks.structure.pages.error.ConfluenceHttpError;
import com.almworks.structure.pages.error.ConfluenceRpcDisabledError;
import com.almworks.structure.pages.util.XmlRpcUtil;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.AuthorisationURIGenerator;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles SUCCESS (OK), FAILURE (fault) and ERROR (http status >= 300) cases. Adds RPC-not-enabled case for http=403.
 */
public class XmlRpcResponseHandler extends BaseHandler<MapObject> {
  private static final Logger logger = LoggerFactory.getLogger(XmlRpcResponseHandler.class);

  public static final Factory FACTORY = new Factory();

  /**
   * DocumentBuilder instances are not thread-safe, so each thread gets its own. initialValue runs
   * only once per thread, so a configuration failure leaves that thread with a null builder from
   * then on.
   */
  private static final ThreadLocal<DocumentBuilder> DOCUMENT_BUILDER = new ThreadLocal<DocumentBuilder>() {
    @Override
    protected DocumentBuilder initialValue() {
      try {
        DocumentBuilderFactory domBuilderFactory = DocumentBuilderFactory.newInstance();
        // responses come from a remote server, so DTDs and external entities are refused
        domBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        domBuilderFactory.setExpandEntityReferences(false);
        // Coalescing turns CDATA into text merged with the text next to it, and comments are
        // dropped, so XmlRpcUtil sees plain text values.
        domBuilderFactory.setCoalescing(true);
        domBuilderFactory.setIgnoringComments(true);
        return domBuilderFactory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
        logger.error("Cannot parse XML documents", e);
        return null;
      }
    }
  };

  /**
   * Strips any run of "...Exception:" prefixes from a single-line fault string and keeps the rest.
   * For example, "java.lang.RuntimeException: x.NotFoundException: Page missing" becomes "Page
   * missing".
   */
  private static final Pattern XMLRPC_FAULT_STRING = Pattern.compile("^(?:.*Exception:\\s*)*(.*)$");

  public XmlRpcResponseHandler(@NotNull AuthorisationURIGenerator uriGenerator) {
    super(uriGenerator);
  }

  @Override
  @NotNull
  public ConfluenceResponse<MapObject> getResult(@NotNull String body) throws ResponseException {
    try {
      DocumentBuilder documentBuilder = DOCUMENT_BUILDER.get();
      if (documentBuilder == null)
        return ConfluenceResponse.error(new ConfluenceBaseError("Cannot parse XML documents"));
      Document doc = documentBuilder.parse(new InputSource(new StringReader(body)));
      MapObject methodResponse = XmlRpcUtil.readResponse(doc);
      if (methodResponse.has("fault")) {
        String faultString = methodResponse.traverse("fault").getString("faultString");
        String errorMessage = XMLRPC_FAULT_STRING.matcher(StructureUtil.nn(faultString)).replaceAll("$1");
        // The fault is reported as a 400 with no entity, because the real HTTP status was below
        // 300.
        return ConfluenceResponse.<MapObject>error(new ConfluenceHttpError(400, errorMessage, null));
      }
      return ConfluenceResponse.ok(methodResponse.traverse("params"));
    } catch (SAXException | IOException e) {
      // Malformed XML does not become an error response; the exception reaches the caller of
      // handle.
      throw new ResponseException(e);
    }
  }

  @NotNull
  @Override
  protected ConfluenceBaseError buildError(int statusCode, String statusText, MapObject entity, String body) {
    // Only a 403 whose body contains this phrase, in any letter case, counts as a disabled remote
    // API. Every other status gets the base ConfluenceHttpError.
    boolean rpcDisabled = statusCode == 403 && StringUtils.containsIgnoreCase(body, "Remote API is not enabled");
    return rpcDisabled ? new ConfluenceRpcDisabledError() : super.buildError(statusCode, statusText, entity, body);
  }

  public static class Factory implements ResponseHandlerFactory<MapObject> {
    @Override
    @NotNull
    public ApplicationLinkResponseHandler<ConfluenceResponse<MapObject>> getHandler(@NotNull AuthorisationURIGenerator uriGenerator) {
      return new XmlRpcResponseHandler(uriGenerator);
    }
  }
}
