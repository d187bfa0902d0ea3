/*
 * Serves a spreadsheet download for a forest. doGet, which doPost also calls, reads the
 * forestSpec, viewId, viewSpec, expand and clientFilter parameters and configures an exporter with
 * them. It then builds the workbook, records an active-user statistic and streams the workbook as
 * an attachment, with the filename encoded for the browser. A StructureException redirects to the
 * structure board, keeping the s parameter when present; any other failure is logged and answered
 * with 500, except ThreadDeath, which is rethrown.
 */
package com.almworks.jira.structure.web.servlets.excel;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.export.excel.ExcelExporter;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.atlassian.jira.util.http.JiraUrl;
import com.atlassian.jira.util.velocity.DefaultVelocityRequestContextFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.util.StructureUtil.fromJson;
import static com.almworks.jira.structure.api.util.StructureUtil.getSingleParameter;
import static com.almworks.jira.structure.api.util.StructureUtil.getSingleParameterLong;

public class ExcelExportServlet extends HttpServlet {
  private static final Logger logger = LoggerFactory.getLogger(ExcelExportServlet.class);

  private static final String SERVLET_CONTEXT_PATH = "/plugins/servlet/structure/excel";

  /**
   * Used with find(), so MSIE as a whole word anywhere in the User-Agent selects the URL-encoded
   * filename.
   */
  private static final Pattern IE_USERAGENT_PATTERN = Pattern.compile("\\bMSIE\\b");
  /**
   * Used with matches(), so the whole User-Agent must match; the lookahead at position 0 rejects
   * any string containing the word Chrome, so only agents naming Safari without Chrome (ignoring
   * case) qualify.
   */
  private static final Pattern SAFARI_USERAGENT_PATTERN = Pattern.compile("(?!.*\\bChrome\\b.*).*\\bSafari\\b.*", Pattern.CASE_INSENSITIVE);

  private final StructurePluginHelper myHelper;
  private final StructureStatisticsManager myStatisticsManager;

  public ExcelExportServlet(StructurePluginHelper helper, StructureStatisticsManager statisticsManager) {
    myHelper = helper;
    myStatisticsManager = statisticsManager;
  }

  /**
   * A base URL built from a request that ends in /plugins/servlet/structure/excel loses that
   * suffix, leaving the application base used for the Velocity context and for redirects.
   */
  private String getBaseUrl(HttpServletRequest req) {
    String baseUrl = JiraUrl.constructBaseUrl(req);
    if (baseUrl.endsWith(SERVLET_CONTEXT_PATH)) {
      baseUrl = baseUrl.substring(0, baseUrl.length() - SERVLET_CONTEXT_PATH.length());
    }
    return baseUrl;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    final String baseUrl = getBaseUrl(req);

    try {
      DefaultVelocityRequestContextFactory.cacheVelocityRequestContext(baseUrl, req);

      Map paramMap = req.getParameterMap();

      ExcelExporter exporter = myHelper.instantiate(ExcelExporter.class);
      RestForestSpec spec = fromJson(getSingleParameter(paramMap, "forestSpec"), RestForestSpec.class);
      // A missing or unparsable spec becomes an IllegalArgumentException, which the Throwable
      // handler turns into a 500 response rather than a redirect.
      if (spec == null) {
        throw new IllegalArgumentException("spec not available: " + getSingleParameter(paramMap, "forestSpec"));
      }
      exporter.configure(getSingleParameterLong(paramMap, "viewId"), getSingleParameter(paramMap, "viewSpec"), ForestSpec.fromRest(spec), getSingleParameter(paramMap, "expand"), getSingleParameter(paramMap, "clientFilter"));

      exporter.prepareExport();
      exporter.createWorkbook(src -> null);

      myStatisticsManager.addUniqueUserCountAsync("activeUser");

      final String filename = encodeFilename(exporter.getFilename(), req);

      // Headers are written only after the workbook is built; reset drops anything already
      // buffered so the attachment starts clean.
      resp.reset();
      resp.setBufferSize(8192);

      resp.setHeader("Content-Type", "application/vnd.ms-excel");
      resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
      resp.setDateHeader("Last-Modified", System.currentTimeMillis());
      // Expires is one millisecond after now, so caches treat the download as already expired.
      resp.setDateHeader("Expires", System.currentTimeMillis() + 1);

      exporter.writeWorkbookTo(resp.getOutputStream());
    } catch (StructureException e) {
      Long sid = StructureUtil.getSingleParameterLong(req.getParameterMap(), "s");
      logger.warn(this + " could not run excel export (" + sid + ")", e);
      String url = baseUrl + (sid == null ? "/secure/StructureBoard.jspa" : "/secure/StructureBoard.jspa?s=" + sid);
      resp.sendRedirect(url);
    } catch (Throwable e) {
      // Rethrown so a stopped thread still ends instead of being logged as an error.
      if (e instanceof ThreadDeath)
        throw (ThreadDeath) e;
      logger.error(this + " caught exception", e);
      resp.sendError(500);
    }
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }

  /**
   * IE is checked before Safari; other agents get an RFC 2047 Q-encoded word. The fixed name
   * structure.xls is returned only when UTF-8 is reported unsupported.
   */
  private String encodeFilename(String rawFilename, HttpServletRequest request) {
    try {
      String ua = StructureUtil.nn(request.getHeader("User-Agent"));
      if (IE_USERAGENT_PATTERN.matcher(ua).find()) {
        // IE: URL-encoded file name
        return URLEncoder.encode(rawFilename, "UTF-8");
      } else if (SAFARI_USERAGENT_PATTERN.matcher(ua).matches()) {
        // Safari: raw UTF-8 bytes passed as characters
        return getSafariFilenameHack(rawFilename);
      } else {
        // RFC 2047 encoded word
        return MimeUtility.encodeWord(rawFilename, "UTF-8", "Q");
      }
    } catch (UnsupportedEncodingException e) {
      logger.warn("failed to create file name from [" + rawFilename + "]", e);
    }
    return "structure.xls";
  }

  private String getSafariFilenameHack(String f) throws UnsupportedEncodingException {
    // Each UTF-8 byte becomes one char: é gives bytes 0xC3 0xA9, so chars U+00C3 U+00A9. The &
    // 0xff keeps byte -61 as 195 instead of sign-extending it.
    byte[] b = f.getBytes("UTF-8");
    char[] c = new char[b.length];
    for (int i = 0 ; i < b.length ; i++) {
      c[i] = (char) (b[i] & 0xff);
    }
    return new String(c);
  }
}
