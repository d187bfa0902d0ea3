/*
 * Admin page that shows the collected performance audit log as an indented text tree, or sends it
 * as a downloadable plain-text file when the "save" parameter is present. The tree comes from the
 * observers manager, and any failure to collect it becomes a one-node tree holding the error text.
 * The page view and the download both print it through the same recursive writer.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.perfstats.PerformanceObserversManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SupportedMethods({ RequestMethod.GET })
public class PerformanceAuditLogView extends StructureAdminActionSupport {
  private static final Logger log = LoggerFactory.getLogger(PerformanceAuditLogView.class);
  private static final String PREFIX = "  ";
  private final PerformanceObserversManager myObserversManager;

  public PerformanceAuditLogView(StructureLicenseManager licenseManager, StructurePluginHelper helper, PerformanceObserversManager observersManager) {
    super(licenseManager, helper);
    myObserversManager = observersManager;
  }

  // Any non-empty value of the "save" parameter asks for the download instead of the page.
  private static boolean isSave() {
    return !StringUtils.isEmpty(getString("save"));
  }

  // After the file is written straight to the response, the action returns "none" rather than
  // "success". A write failure is logged and turned into the "error" result.
  protected String action() throws ResultException {
    checkSystemAdmin();
    if (isSave()) {
      try {
        writeToFile();
        return "none";
      } catch (IOException e) {
        log.warn("cannot write performance log", e);
        return "error";
      }
    }
    return "success";
  }

  // reset() clears any buffered output and headers before the file headers are set. The Expires
  // header is one millisecond after Last-Modified, so the download is treated as already stale. A
  // sensitive-data warning and a blank line come before the tree.
  private void writeToFile() throws IOException {
    HttpServletResponse resp = ActionContext.getResponse();
    final String filename = getFileName();
    resp.reset();
    resp.setBufferSize(8192);
    resp.setHeader("Content-Type", "text/plain");
    resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    resp.setCharacterEncoding("UTF-8");
    resp.setDateHeader("Last-Modified", System.currentTimeMillis());
    resp.setDateHeader("Expires", System.currentTimeMillis() + 1L);
    PrintWriter writer = resp.getWriter();
    writer.println(getI18nHelper().getText("str.admin.support.performanceAuditLog.sensitive.data.warning"));
    writer.println();
    writeRecursively(writer, getInfoTree(), 0);
  }

  // Depth-first, pre-order: each node's title is printed after one PREFIX per level. For example,
  // a child of a child of the root (level 2) is indented by four spaces.
  private static void writeRecursively(PrintWriter writer, NodeInfo infoTree, int level) {
    for (int i = 0; i < level; i++) {
      writer.print(PREFIX);
    }
    writer.println(infoTree.getTitle());
    for (NodeInfo nodeInfo : infoTree.getNodes()) {
      writeRecursively(writer, nodeInfo, level + 1);
    }
  }

  // Catching LinkageError as well as Exception means a missing or incompatible class during
  // collection still yields a printable tree instead of failing the page.
  public NodeInfo getInfoTree() {
    try {
      return myObserversManager.getLogs();
    } catch (Exception | LinkageError e) {
      log.error("cannot collect performance audit log", e);
      return NodeInfo.leaf("Encountered error while collecting information: " + e);
    }
  }

  // Renders the same tree into a string for the page view. The 16000-character buffer is only an
  // initial capacity.
  public String dumpInfo() {
    StringWriter sw = new StringWriter(16000);
    PrintWriter pw = new PrintWriter(sw);
    NodeInfo info = getInfoTree();
    writeRecursively(pw, info, 0);
    pw.close();
    return sw.toString();
  }

  // The name is built from the current UTC time, formatted as yyyyMMdd, a literal T, HHmmss.SSS
  // and a literal Z. The result goes into "performance-audit-<timestamp>.log".
  public static String getFileName() {
    DateFormat simpleTsFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
    simpleTsFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String formattedDate = simpleTsFormat.format(new Date());
    return String.format("performance-audit-%s.log", formattedDate);
  }
}
