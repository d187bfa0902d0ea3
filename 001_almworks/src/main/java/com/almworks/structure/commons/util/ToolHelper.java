/*
 * Finds a file or directory by relative path and parses XML into a DOM Document using a
 * default-configured builder.
 */
package com.almworks.structure.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ToolHelper {
  /**
   * With basePath, only basePath/path is checked. Without it, the search climbs from the working
   * directory to the root. Example: path conf from /a/b tries /a/b/conf, /a/conf, /conf.
   */
  public static File findFile(String path, String basePath, boolean isFile) throws IOException {
    if (basePath != null) {
      File r = new File(new File(basePath), path);
      if (!(isFile ? r.isFile() : r.isDirectory()))
        throw new IOException("cannot find " + (isFile ? "file " : "directory ") + r);
      return r;
    }
    File base = new File(".").getAbsoluteFile();
    while (base != null) {
      File r = new File(base, path);
      if (isFile ? r.isFile() : r.isDirectory())
        return r;
      base = base.getParentFile();
    }
    throw new IOException("cannot find base directory");
  }

  /**
   * Builds a fresh factory on each call. Parser errors propagate to the caller.
   */
  public static Document readXML(File file) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
  }

  public static Document readXML(InputStream stream) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
  }
}
