/*
 * Serves an in-memory byte array as a plugin download, answering conditional requests with 304
 * only when both the If-Modified-Since date and the If-None-Match tag agree with the stored
 * modification time and ETag. isResourceModified computes that HTTP answer and then XORs it with a
 * flag probed lazily from ForwardableResource, so the result follows whichever meaning of
 * "modified" the running plugin library uses. serveResource sets the content type and hands the
 * response stream to streamResource, which writes the whole array and flushes.
 */
package com.almworks.structure.commons.i18n;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.servlet.ForwardableResource;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloadable resource that serves generated content held in memory, with Last-Modified / ETag
 * support for conditional requests.
 */
class GeneratedResource implements DownloadableResource {
  private static final Logger logger = LoggerFactory.getLogger(GeneratedResource.class);

  private final String myContentType;
  private final byte[] myContent;
  private final long myModified;
  private final String myEtag;
  /**
   * Null until the first isResourceModified call, then caches the probe result.
   */
  private volatile Boolean myMeaningOfModifiedReversed;

  public GeneratedResource(String contentType, byte[] content, long modified, String etag) {
    myContentType = contentType;
    myContent = content;
    myModified = modified;
    myEtag = etag;
  }

  @Override
  public String getContentType() {
    return myContentType;
  }

  @Override
  public boolean isResourceModified(HttpServletRequest request, HttpServletResponse response) {
    // Example: a matching request yields false (304); if the probe reports the meaning reversed,
    // the XOR turns it into true.
    return isResourceModified0(request, response) ^ isMeaningOfModifiedReversed();
  }

  private boolean isResourceModified0(HttpServletRequest request, HttpServletResponse response) {
    String disable = System.getProperty("atlassian.disable.caches", "false");
    // With the caches-disabled property set, neither Last-Modified nor ETag is sent and every
    // request is treated as modified.
    if ("true".equals(disable)) {
      return true;
    }

    // Set before the check so the validators go out on both 304 and full responses.
    response.setDateHeader("Last-Modified", myModified);
    response.setHeader("ETag", myEtag);

    // getDateHeader returns -1 when the header is absent.
    long ifModifiedSince = request.getDateHeader("If-Modified-Since");
    String ifNoneMatch = request.getHeader("If-None-Match");

    // A request without If-None-Match never gets 304, because etagMatches returns false on null.
    if (isNotModifiedOrCheckMissing(ifModifiedSince) && etagMatches(ifNoneMatch)) {
      response.setStatus(304);
      return false;
    }

    return true;
  }

  private boolean isNotModifiedOrCheckMissing(long ifModifiedSince) {
    // -1 (absent) passes; the 1000 ms slack covers HTTP dates having whole seconds, e.g. modified
    // at 10_500 ms and header 10_000 gives 11_000 >= 10_500.
    return ifModifiedSince < 0 || ifModifiedSince + 1000 >= myModified;
  }

  private boolean etagMatches(String ifNoneMatch) {
    if (ifNoneMatch == null) {
      return false;
    }
    if (ifNoneMatch.equals(myEtag) || ifNoneMatch.equals("*")) {
      return true;
    }
    if (ifNoneMatch.indexOf(',') >= 0) {
      // Each list entry is trimmed and compared exactly, without unquoting or weak-tag handling.
      for (String e : ifNoneMatch.split(",")) {
        if (e.trim().equals(myEtag)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isMeaningOfModifiedReversed() {
    Boolean reversed = myMeaningOfModifiedReversed;
    if (reversed == null) {
      myMeaningOfModifiedReversed = reversed = isMeaningOfModifiedReversed0();
    }
    return reversed;
  }

  private boolean isMeaningOfModifiedReversed0() {
    try {
      // Probes with null arguments; a false result from the library's own resource means false
      // signals "modified" there.
      return !new ForwardableResource(null).isResourceModified(null, null);
    } catch (ThreadDeath e) {
      // ThreadDeath is rethrown so a stopped thread still stops; anything else is logged and
      // treated as not reversed.
      throw e;
    } catch (Throwable e) {
      logger.warn("Error checking whether the meaning DownloadableResource.isResourceModified() is reversed," +
        " assuming it is not", e);
      return false;
    }
  }

  @Override
  public void serveResource(HttpServletRequest request, HttpServletResponse response) throws DownloadException {
    String contentType = getContentType();
    // A null or empty type leaves the response's content type untouched.
    if (contentType != null && !contentType.isEmpty()) {
      response.setContentType(contentType);
    }
    ServletOutputStream outputStream;
    try {
      outputStream = response.getOutputStream();
    } catch (IOException e) {
      throw new DownloadException(e);
    }
    streamResource(outputStream);
  }

  @Override
  public void streamResource(OutputStream out) throws DownloadException {
    try {
      out.write(myContent);
    } catch (IOException e) {
      throw new DownloadException(e);
    } finally {
      // A flush failure is only logged, so an earlier write exception is the one that propagates.
      try {
        out.flush();
      } catch (IOException e) {
        logger.debug("Error flushing output stream", e);
      }
    }
  }
}
