package com.almworks.structure.confluence;

import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import launcher.Launcher;
import launcher.wiki.WikiHost;
import standin.applinks.HttpApplicationLinkService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

/** Starts the wiki host stand-in with this module's plug-in (the given descriptor) and sends it requests as a browser would. */
public class WikiHostRunner implements AutoCloseable {
  private final Launcher myLauncher;
  private final HttpClient myClient = HttpClient.newHttpClient();

  public WikiHostRunner(String descriptor, String appLinks) throws Exception {
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the system pick a free port; url() reads back the port actually used.
    config.port = 0;
    config.flavour = new WikiHost();
    // This path and the descriptor path are relative to the working directory, so tests must run
    // from the module directory.
    config.seed = Paths.get("src/test/resources/wiki-seed.json");
    config.services.register(ReadOnlyApplicationLinkService.class, new HttpApplicationLinkService(appLinks));
    // The descriptor is read from the build output, so the classes must be compiled before the
    // run.
    config.plugins.add(Paths.get("target/classes", descriptor));
    myLauncher = Launcher.start(config);
  }

  public String url(String path) {
    return "http://localhost:" + myLauncher.port() + path;
  }

  public HttpRequest.Builder request(String path, String user) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url(path)));
    // A null user sends no Authorization header, so the request is anonymous.
    if (user != null) {
      // Every user's password is the name followed by "-pw".
      String credentials = user + ":" + user + "-pw";
      builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }
    return builder;
  }

  public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
    return myClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  public HttpResponse<String> get(String path, String user) throws Exception {
    return send(request(path, user));
  }

  public HttpResponse<String> post(String path, String user, String json) throws Exception {
    return send(request(path, user).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
  }

  @Override
  public void close() throws Exception {
    // Stops the host started in the constructor; the runner cannot be used after this.
    myLauncher.stop();
  }
}
