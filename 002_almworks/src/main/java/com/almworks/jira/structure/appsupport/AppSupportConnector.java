/*
 * Sends requests to the remote support service with Apache HttpClient and reports each outcome to
 * a ResponseHandler callback. postJson serializes the body with Jackson and encrypts it with a
 * ClientCrypto built from the vendor certificate's RSA public key. It keeps that ClientCrypto so
 * the reply can be decrypted, while getJson sends plain JSON. Each request uses a fresh client
 * with configurable timeouts that is shut down afterwards. Failures from encryption through
 * parsing are reported to onError, and the handler runs on the calling thread before the method
 * returns.
 */
package com.almworks.jira.structure.appsupport;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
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
  private static final String BASE_URL = "https://appsupport" + (DEV_MODE ? "-dev" : "") + ".vendor.example/rest/";
  
  /**
   * Thirty seconds, applied to both connect and socket read timeouts unless a dark feature sets
   * another value.
   */
  private static final int DEFAULT_TIMEOUT = 30 * 1000;
  
  /**
   * Used both as the accept header and as the content type of the encrypted request body.
   */
  private static final String ENCRYPTED = "application/x-almcrm-encrypted";
  private static final ContentType ENCRYPTED_TYPE = ContentType.create(ENCRYPTED);

  private final CertificateManager myCertificateManager;

  private final SecureRandom mySecureRandom = new SecureRandom();
  private final Scheme myHttpsScheme;
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();
  
  public AppSupportConnector(CertificateManager certificateManager) {
    myCertificateManager = certificateManager;
    myHttpsScheme = createUnverifiedHttpsScheme();
  }
  
  // Certificate checks are skipped only in development mode
  private static Scheme createUnverifiedHttpsScheme() {
    if (DEV_MODE) {
      try {
        UnverifiedHttps https = new UnverifiedHttps();
        SSLSocketFactory factory = new SSLSocketFactory(https, https);
        return new Scheme("https", 443, factory);
      } catch (GeneralSecurityException e) {
        logger.warn("Error constructing unverified HTTPS scheme", e);
      }
    }
    return null;
  }

  /**
   * No ClientCrypto is passed, so the reply is parsed as plain JSON.
   */
  public <T> void getJson(String url, Class<T> resultClass, ResponseHandler<T> handler) {
    HttpGet request = new HttpGet(getBaseUrl() + url);
    request.addHeader("accept", "application/json");
    jsonRequest(request, resultClass, handler, null);
  }

  /**
   * If serialization or encryption fails, onError gets code 0 and the exception, and nothing is
   * sent.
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
    // A dark feature can replace the base URL; callers' paths are appended to it directly.
    return DarkFeatures.getProperty("almworks.appsupport.dev.baseUrl", BASE_URL);
  }

  /**
   * Each call creates a new ClientCrypto with the current vendor key; the returned instance is the
   * one jsonRequest uses to decrypt the reply.
   */
  private ClientCrypto encrypt(Object json, HttpPost request) throws IOException, GeneralSecurityException {
    byte[] bytes = myObjectMapper.writeValueAsBytes(json);
    ClientCrypto cc = new ClientCrypto(getPublicKey(), mySecureRandom);
    bytes = cc.encrypt(bytes);
    request.setEntity(new ByteArrayEntity(bytes, ENCRYPTED_TYPE));
    return cc;
  }

  private RSAPublicKey getPublicKey() throws GeneralSecurityException {
    return (RSAPublicKey) myCertificateManager.getVendorCertificate().getPublicKey();
  }

  /**
   * The finally block shuts down this call's client even when the request or the handler throws.
   */
  private <T> void jsonRequest(HttpUriRequest request, Class<T> resultClass, ResponseHandler<T> handler, ClientCrypto cc) {
    final HttpClient httpClient = getHttpClient();
    try {
      jsonRequest(httpClient, request, resultClass, handler, cc);
    } finally {
      httpClient.getConnectionManager().shutdown();
    }
  }

  /**
   * Each outcome leads to one handler call. A transport exception, a null response or status line,
   * or a non-200 status goes to onError. A 200 without an entity is a success with null, and
   * anything else is read and parsed.
   */
  private <T> void jsonRequest(HttpClient httpClient, HttpUriRequest request, Class<T> resultClass, ResponseHandler<T> handler, ClientCrypto cc) {
    HttpResponse response;
    try {
      response = httpClient.execute(request);
    } catch (Exception e) {
      handler.onError(0, null, e);
      return;
    }
    if(response == null) {
      handler.onError(0, "null response", null);
      return;
    }
    StatusLine statusLine = response.getStatusLine();
    if(statusLine == null) {
      handler.onError(0, "null status line", null);
      return;
    }
    if(statusLine.getStatusCode() != HttpStatus.SC_OK) {
      handler.onError(statusLine.getStatusCode(), statusLine.getReasonPhrase(), null);
      return;
    }
    HttpEntity entity = response.getEntity();
    if (entity == null) {
      handler.onSuccess(null);
      return;
    }
    T result;
    try {
      InputStream content = entity.getContent();
      if (content == null) {
        handler.onError(0, "null content stream", null);
        return;
      }
      try {
        if (cc != null) {
          // Encrypted replies are read fully into memory with a limit of 1048576 bytes (1 MiB)
          // before decryption.
          byte[] bytes = CryptoUtil.toByteArray(content, 1048576);
          bytes = cc.decrypt(bytes);
          result = myObjectMapper.readValue(bytes, resultClass);
        } else {
          content = new BufferedInputStream(content);
          result = myObjectMapper.readValue(content, resultClass);
        }
      } finally {
        // Closes the stream on both branches, including the buffered wrapper.
        IOUtils.closeQuietly(content);
      }
    } catch (Exception e) {
      // Read, decrypt and parse failures all reach onError with code 0 and the exception.
      handler.onError(0, null, e);
      return;
    }
    handler.onSuccess(result);
  }

  /**
   * A new client for every request, so no connections or settings carry over between calls; the
   * extra scheme is registered only when one was built.
   */
  private HttpClient getHttpClient() {
    DefaultHttpClient client = new DefaultHttpClient();
    if (myHttpsScheme != null) {
      client.getConnectionManager().getSchemeRegistry().register(myHttpsScheme);
    }
    HttpParams params = client.getParams();
    int timeout = getTimeout();
    HttpConnectionParams.setConnectionTimeout(params, timeout);
    HttpConnectionParams.setSoTimeout(params, timeout);
    return client;
  }

  private int getTimeout() {
    return DarkFeatures.getInteger("almworks.appsupport.timeout", DEFAULT_TIMEOUT);
  }

  /**
   * Both callbacks default to doing nothing, so callers override only the outcomes they need.
   */
  public static class ResponseHandler<T> {
    public void onSuccess(@Nullable T result) {}
    public void onError(int errorCode, @Nullable String errorReason, @Nullable Exception exception) {}
  }

  private static class UnverifiedHttps implements TrustStrategy, X509HostnameVerifier {
    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      return true;
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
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
