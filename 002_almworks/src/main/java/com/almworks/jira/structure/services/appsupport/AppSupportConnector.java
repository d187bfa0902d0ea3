/*
 * Sends JSON requests to the app-support REST service through Apache HttpClient and reports the
 * outcome to a ResponseHandler on the calling thread. postJson serializes the payload with Jackson
 * and encrypts it with a ClientCrypto built from the vendor certificate's RSA public key. It keeps
 * that same instance to decrypt the reply, while getJson sends and parses plain JSON. Each call
 * builds a fresh client with the configured timeouts and shuts down its connection manager once
 * the response is handled, so connections are never reused. Failures inside the request are
 * reported through one handler call instead of being thrown.
 */
package com.almworks.jira.structure.services.appsupport;

import com.almworks.structure.commons.license.CertificateManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSupportConnector {
  private static final Logger logger = LoggerFactory.getLogger(AppSupportConnector.class);
  private static final boolean DEV_MODE = false;
  private static final String BASE_URL = "https://appsupport.vendor.example/rest/";
  /**
   * Milliseconds, applied to both connect and socket read timeouts. The system property
   * almworks.appsupport.timeout can override it.
   */
  private static final int DEFAULT_TIMEOUT = 30000;
  /**
   * Used both as the request body type and as the accept header, marking the reply as expected to
   * be encrypted.
   */
  private static final String ENCRYPTED = "application/x-almcrm-encrypted";
  private static final ContentType ENCRYPTED_TYPE = ContentType.create(ENCRYPTED);

  private final CertificateManager myCertificateManager;
  private final SecureRandom mySecureRandom = new SecureRandom();
  private final Scheme myHttpsScheme;

  public AppSupportConnector(CertificateManager certificateManager) {
    myCertificateManager = certificateManager;
    myHttpsScheme = createUnverifiedHttpsScheme();
  }

  /**
   * With DEV_MODE false this returns null, and getHttpClient then leaves the client's default
   * https scheme in place.
   */
  private static Scheme createUnverifiedHttpsScheme() {
    Scheme scheme = null;
    // certificate checks are skipped only in dev mode
    if (DEV_MODE) {
      try {
        UnverifiedHttps https = new UnverifiedHttps();
        SSLSocketFactory factory = new SSLSocketFactory(https, https);
        scheme = new Scheme("https", 443, factory);
      } catch (GeneralSecurityException e) {
        logger.warn("Error constructing unverified HTTPS scheme", e);
      }
    }
    return scheme;
  }

  /**
   * No ClientCrypto is passed, so the response is parsed as plain JSON.
   */
  public <T> void getJson(String url, final Class<T> resultClass, ResponseHandler<T> handler) {
    HttpGet request = new HttpGet(getBaseUrl() + url);
    request.addHeader("accept", "application/json");
    jsonRequest(request, resultClass, handler, null);
  }

  /**
   * If serialization or encryption fails, the handler gets error code 0 with the exception and no
   * request is sent.
   */
  public <T> void postJson(String url, Object json, Class<T> resultClass, ResponseHandler<T> handler) {
    HttpPost request = new HttpPost(getBaseUrl() + url);
    request.addHeader("accept", ENCRYPTED);
    ClientCrypto cc;
    try {
      cc = encrypt(json, request);
    } catch (Exception e) {
      handler.onError(0, null, e);
      return;
    }
    jsonRequest(request, resultClass, handler, cc);
  }

  private String getBaseUrl() {
    // BASE_URL ends with a slash, and the caller's path is appended as is, so paths such as
    // appsupport/check are given without a leading slash.
    return System.getProperty("almworks.appsupport.dev.baseUrl", BASE_URL);
  }

  private ClientCrypto encrypt(Object json, HttpPost request) throws IOException, GeneralSecurityException {
    // A new ClientCrypto is made for each request and returned so the matching response is
    // decrypted with the same instance.
    byte[] bytes = new ObjectMapper().writeValueAsBytes(json);
    ClientCrypto cc = new ClientCrypto(getPublicKey(), mySecureRandom);
    bytes = cc.encrypt(bytes);
    request.setEntity(new ByteArrayEntity(bytes, ENCRYPTED_TYPE));
    return cc;
  }

  private RSAPublicKey getPublicKey() throws GeneralSecurityException {
    return (RSAPublicKey) myCertificateManager.getVendorCertificate().getPublicKey();
  }

  private <T> void jsonRequest(HttpUriRequest request, Class<T> resultClass, ResponseHandler<T> handler,
    ClientCrypto cc)
  {
    HttpClient httpClient = getHttpClient();
    try {
      jsonRequest(httpClient, request, resultClass, handler, cc);
    } finally {
      // The shutdown sits in a finally block, so it runs even if a handler callback throws.
      httpClient.getConnectionManager().shutdown();
    }
  }

  private <T> void jsonRequest(HttpClient httpClient, HttpUriRequest request, Class<T> resultClass,
    ResponseHandler<T> handler, ClientCrypto cc)
  {
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e) {
      handler.onError(0, null, e);
      return;
    }
    if (response == null) {
      handler.onError(0, "null response", null);
      return;
    }
    StatusLine statusLine = response.getStatusLine();
    if (statusLine == null) {
      handler.onError(0, "null status line", null);
      return;
    }
    // Only 200 counts as success; any other status goes to onError with its code and reason
    // phrase.
    if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
      handler.onError(statusLine.getStatusCode(), statusLine.getReasonPhrase(), null);
      return;
    }
    HttpEntity entity = response.getEntity();
    if (entity == null) {
      // A 200 with no entity is still reported as success, with a null result.
      handler.onSuccess(null);
      return;
    }
    T result = null;
    try {
      InputStream content = entity.getContent();
      if (content == null) {
        handler.onError(0, "null content stream", null);
        return;
      }
      try {
        if (cc != null) {
          // The encrypted body is read fully into memory, with a limit argument of 1,048,576 bytes
          // (1024 × 1024), before decryption and parsing.
          byte[] bytes = CryptoUtil.toByteArray(content, 1024 * 1024);
          bytes = cc.decrypt(bytes);
          result = new ObjectMapper().readValue(bytes, resultClass);
        } else {
          content = new BufferedInputStream(content);
          result = new ObjectMapper().readValue(content, resultClass);
        }
      } finally {
        // Closes the stream in both branches; in the plain branch this is the buffered wrapper
        // around the entity stream.
        IOUtils.closeQuietly(content);
      }
    } catch (Exception e) {
      // Read, decrypt and parse failures all become onError with code 0, and onSuccess is not
      // called.
      handler.onError(0, null, e);
      return;
    }
    handler.onSuccess(result);
  }

  private HttpClient getHttpClient() {
    DefaultHttpClient client = new DefaultHttpClient();
    if (myHttpsScheme != null) {
      client.getConnectionManager().getSchemeRegistry().register(myHttpsScheme);
    }
    HttpParams params = client.getParams();
    int timeout = getTimeout();
    // The same value is used for connection establishment and for waiting on data.
    HttpConnectionParams.setConnectionTimeout(params, timeout);
    HttpConnectionParams.setSoTimeout(params, timeout);
    return client;
  }

  private int getTimeout() {
    return Integer.getInteger("almworks.appsupport.timeout", DEFAULT_TIMEOUT);
  }

  /**
   * Both callbacks are no-ops by default, so callers override only what they need.
   */
  public static class ResponseHandler<T> {
    public void onSuccess(@Nullable T result) {
    }

    public void onError(int errorCode, @Nullable String errorReason, @Nullable Exception exception) {
    }
  }

  private static class UnverifiedHttps implements TrustStrategy, X509HostnameVerifier {
    @Override
    public boolean isTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
      return true;
    }

    @Override
    public boolean verify(String s, SSLSession sslSession) {
      return true;
    }

    @Override
    public void verify(String host, X509Certificate cert) throws SSLException {
    }

    @Override
    public void verify(String host, SSLSocket ssl) throws IOException {
    }

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
    }
  }
}
