/*
 * Servlet filter base that lets subclasses rewrite an HTML response body. doFilter asks
 * getTransformers for the request and, if it gets none, passes the request straight through.
 * Otherwise the response is wrapped so that text written through getWriter goes into a buffer.
 * After the chain returns, the buffered text is run through each transformer in list order when
 * the content type is text/html, then written to the real response with a recomputed length. The
 * Inserter classes are ready-made transformers that put a fixed string before, after or in place
 * of each regex match.
 */
package com.almworks.jira.structure.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General class for HTML decorating filters. A descendant instance overrides {@link #getTransformers(javax.servlet.ServletRequest)}
 * to provide instances of {@link Transformer} which will change the text being sent to the client.
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class TransformerDecorator implements Filter {
  private static final Logger logger = LoggerFactory.getLogger(EndOfLifeDecorator.class);

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    List<Transformer> transformers = getTransformers(request);
    if (transformers == null || transformers.isEmpty())
      chain.doFilter(request, response);
    else
      decorate(request, response, chain, transformers);
  }

  /**
   * Return a list of transformers to process the response text. Return empty or null to pass the response through unchanged.
   */
  protected abstract List<Transformer> getTransformers(ServletRequest request);

  /**
   * Only an HttpServletResponse can be wrapped, so any other response is passed down the chain
   * unchanged and a warning is logged.
   */
  private void decorate(ServletRequest request, ServletResponse response, FilterChain chain, List<Transformer> transformers) throws IOException, ServletException {
    if (!(response instanceof HttpServletResponse)) {
      logger.warn("DashboardDecorator: expected HttpServletResponse, got " + response.getClass().getName());
      chain.doFilter(request, response);
      return;
    }
    ResponseWrapper wrapper = new ResponseWrapper((HttpServletResponse) response);
    chain.doFilter(request, wrapper);
    // If downstream code never called getWriter, the buffer is empty and there is nothing to
    // rewrite, so the response is left as the chain produced it.
    if (!wrapper.isContentCaptured())
      return;

    String source = wrapper.getContent();
    // Only a content type whose media type is "text/html" (case ignored) is transformed; a value with a
    // charset suffix such as "text/html; charset=UTF-8" is transformed as well.
    if (wrapper.isContentTypeHtml())
      for (Transformer transformer : transformers) {
        // Each transformer reads the previous one's output, so list order matters, and a fresh
        // writer per step keeps the intermediate results apart.
        StringWriter writer = new StringWriter();
        transformer.process(source, writer);
        source = writer.toString();
      }

    // content length is in bytes of the response encoding, not in characters
    String encoding = response.getCharacterEncoding();
    // For example, "é" is 2 bytes in UTF-8 but 1 char; when no encoding is known, the char count
    // is used.
    response.setContentLength(encoding != null ? source.getBytes(encoding).length : source.length());
    // Non-HTML content reaches this point untransformed, so the buffered text is still copied to
    // the real writer.
    PrintWriter out = response.getWriter();
    out.write(source);
    out.close();
  }

  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void destroy() {
  }

  public static interface Transformer {
    /**
     * Implementations must write the whole resulting text, not only the changes, because decorate
     * replaces the source with what is written.
     */
    void process(String source, Writer writer) throws IOException;
  }

  /**
   * The pattern is compiled on every call, so a malformed regex throws PatternSyntaxException here
   * and not while filtering.
   */
  public static Transformer before(String pattern, String content) {
    return new BeforeInserter(Pattern.compile(pattern), content);
  }

  public static Transformer after(String pattern, String content) {
    return new AfterInserter(Pattern.compile(pattern), content);
  }

  public static Transformer instead(String pattern, String content) {
    return new InsteadInserter(Pattern.compile(pattern), content);
  }

  public static abstract class Inserter implements Transformer {
    protected final Pattern myPattern;
    protected final String myContent;

    public Inserter(Pattern pattern, String content) {
      myPattern = pattern;
      myContent = content;
    }

    /**
     * from marks the first source character not yet written. Each insert writes up to its cut
     * point, adds the content and returns the new mark, and whatever follows the last mark is
     * copied at the end.
     */
    public void process(String source, Writer writer) throws IOException {
      Matcher m = myPattern.matcher(source);
      int from = 0;
      while (m.find()) {
        from = insert(from, m, source, writer);
      }
      if (from < source.length())
        writer.write(source.substring(from));
    }

    /**
     * Must return a position no smaller than from and no larger than source.length().
     */
    protected abstract int insert(int from, Matcher m, String source, Writer writer) throws IOException;
  }

  public static class BeforeInserter extends Inserter {
    public BeforeInserter(Pattern pattern, String content) {
      super(pattern, content);
    }

    /**
     * With source "a</body>" and pattern "</body>", this writes "a" plus the content and returns
     * 1, so "</body>" is copied later as the tail.
     */
    protected int insert(int from, Matcher m, String source, Writer writer) throws IOException {
      int start = m.start();
      writer.write(source.substring(from, start));
      writer.write(myContent);
      return start;
    }
  }

  public static class AfterInserter extends Inserter {
    public AfterInserter(Pattern pattern, String content) {
      super(pattern, content);
    }

    /**
     * With source "a</body>", this writes "a</body>" plus the content and returns 8; that equals
     * the length, so process adds no tail.
     */
    protected int insert(int from, Matcher m, String source, Writer writer) throws IOException {
      int end = m.end();
      writer.write(source.substring(from, end));
      writer.write(myContent);
      return end;
    }
  }

  public static class InsteadInserter extends Inserter {
    public InsteadInserter(Pattern pattern, String content) {
      super(pattern, content);
    }

    /**
     * With source "a</body>", this writes "a" plus the content and returns 8, so the matched text
     * is dropped.
     */
    protected int insert(int from, Matcher m, String source, Writer writer) throws IOException {
      writer.write(source.substring(from, m.start()));
      writer.write(myContent);
      return m.end();
    }
  }

  /**
   * Keeps the text written through getWriter out of the real response, and records whether
   * getWriter was used and whether the content type is HTML.
   */
  public static class ResponseWrapper extends HttpServletResponseWrapper {
    private final StringWriter myWriter = new StringWriter();
    private boolean myContentCaptured;
    private boolean myContentTypeHtml;

    public ResponseWrapper(HttpServletResponse response) {
      super(response);
    }

    /**
     * Each call returns a new PrintWriter over the same buffer and marks the body as captured.
     */
    public PrintWriter getWriter() throws IOException {
      myContentCaptured = true;
      return new PrintWriter(myWriter);
    }

    public void setContentType(String type) {
      // Only the part before the first ";" is compared, and each later call overwrites the flag,
      // so the last content type set wins; null gives false.
      myContentTypeHtml = type != null && "text/html".equalsIgnoreCase(type.split(";", 2)[0].trim());
      super.setContentType(type);
    }

    public boolean isContentCaptured() {
      return myContentCaptured;
    }

    public boolean isContentTypeHtml() {
      return myContentTypeHtml;
    }

    public String getContent() {
      return myWriter.toString();
    }

  }
}
