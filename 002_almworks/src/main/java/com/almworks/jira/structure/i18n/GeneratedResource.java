/*
 * Serves a fixed byte array of generated content as a downloadable web resource with HTTP cache
 * validation. isResourceModified sets Last-Modified and ETag, and answers 304 when both the date
 * check and the ETag check pass. It then flips its answer if a one-time probe of the library's
 * ForwardableResource indicates that the flag has the opposite meaning. serveResource sets the
 * content type and passes the response stream to streamResource, which writes the whole array.
 */
package com.almworks.jira.structure.i18n;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.servlet.ForwardableResource;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratedResource implements DownloadableResource {
  private static final Logger logger = LoggerFactory.getLogger(GeneratedResource.class);

  private final String myContentType;
  private final byte[] myContent;
  private final long myModified;
  private final String myEtag;
  /**
   * Null until first needed; volatile so that a value stored by one thread is seen by the others.
   */
  private volatile Boolean myMeaningOfModifiedReversed;

  public GeneratedResource(String contentType, byte[] content, long modified, String etag) {
    myContentType = contentType;
    myContent = content;
    myModified = modified;
    myEtag = etag;
  }

  public String getContentType() {
    return myContentType;
  }

  public boolean isResourceModified(HttpServletRequest request, HttpServletResponse response) {
    return isResourceModified0(request, response) ^ isMeaningOfModifiedReversed();
  }

  private boolean isResourceModified0(HttpServletRequest request, HttpServletResponse response) {
    // When the atlassian.disable.caches system property is "true", the resource always counts as
    // modified and no cache headers are set.
    if ("true".equals(System.getProperty("atlassian.disable.caches", "false")))
      return true;
    response.setDateHeader("Last-Modified", myModified);
    response.setHeader("ETag", myEtag);
    long since = request.getDateHeader("If-Modified-Since");
    String ifNoneMatch = request.getHeader("If-None-Match");
    // A request without If-None-Match never matches, so it gets the full content whatever its date
    // header says.
    if (isNotModifiedOrCheckMissing(since) && etagMatches(ifNoneMatch)) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return false;
    } else {
      return true;
    }
  }

  private boolean isNotModifiedOrCheckMissing(long since) {
    // A missing header reads as -1 and passes. One second of slack covers whole-second HTTP dates:
    // with myModified 5500 and since 5000, 6000 >= 5500, so the resource counts as not modified.
    return since < 0 || ((since + 1000) >= myModified);
  }

  private boolean etagMatches(String ifNoneMatch) {
    if (ifNoneMatch == null)
      return false;
    // Accepts an exact match, "*", or any comma-separated entry after its spaces are trimmed.
    if (ifNoneMatch.equals(myEtag) || ifNoneMatch.equals("*")) {
      return true;
    }
    if (ifNoneMatch.indexOf(',') >= 0) {
      for (String e : ifNoneMatch.split(",")) {
        if (e.trim().equals(myEtag))
          return true;
      }
    }
    return false;
  }

  private boolean isMeaningOfModifiedReversed() {
    Boolean reversed = myMeaningOfModifiedReversed;
    if (reversed == null)
      myMeaningOfModifiedReversed = reversed = isMeaningOfModifiedReversed0();
    return reversed;
  }

  // probes a library resource to find out whether isResourceModified() has an inverted meaning
  private boolean isMeaningOfModifiedReversed0() {
    try {
      // The probe's answer is negated. ThreadDeath is rethrown so that a thread stop is not
      // swallowed; any other failure is logged and taken as not reversed.
      return !new ForwardableResource(null).isResourceModified(null, null);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      logger.warn("Error checking whether the meaning DownloadableResource.isResourceModified() is reversed, assuming it is not", t);
      return false;
    }
  }

  @Override
  public void serveResource(HttpServletRequest request, HttpServletResponse response) throws DownloadException {
    String contentType = getContentType();
    if (contentType != null && !contentType.isEmpty())
      response.setContentType(contentType);
    OutputStream out;
    try {
      out = response.getOutputStream();
    } catch (IOException e) {
      throw new DownloadException(e);
    }
    streamResource(out);
  }

  @Override
  public void streamResource(OutputStream out) throws DownloadException {
    try {
      out.write(myContent);
    } catch (IOException e) {
      throw new DownloadException(e);
    } finally {
      // A flush failure is only logged, so it never replaces an exception thrown by write.
      try {
        out.flush();
      } catch (IOException e) {
        logger.debug("Error flushing output stream", e);
      }
    }
  }
}
