package com.almworks.structure.pages;

import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import launcher.Launcher;
import launcher.wiki.WikiHost;
import standin.applinks.HttpApplicationLinkService;

import java.net.URI;
import java.nio.file.Paths;

/**
 * The wiki host stand-in with the wiki helper plug-in (012) on a free port of this machine, and the tracker's
 * application link to it ("wiki"); both sides share the secret that signs requests made as a user.
 */
class TestWiki implements AutoCloseable {
  static final String SECRET = "test-secret";
  final Launcher launcher;
  final HttpApplicationLinkService links = new HttpApplicationLinkService("");

  TestWiki() throws Exception {
    Launcher.Config config = new Launcher.Config();
    // Port 0 lets the launcher pick a free port, so url() is only meaningful once start has
    // returned.
    config.port = 0;
    config.flavour = new WikiHost();
    config.seed = Paths.get("src/test/resources/pages-wiki-seed.json");
    HttpApplicationLinkService wikiLinks = new HttpApplicationLinkService("");
    // The wiki's side needs the same secret as the tracker's links below, or requests signed as a
    // user would not be accepted.
    wikiLinks.setSecret(SECRET);
    config.services.register(ReadOnlyApplicationLinkService.class, wikiLinks);
    config.plugins.add(Paths.get("../012_confluence/target/classes/atlassian-plugin.xml"));
    launcher = Launcher.start(config);
    // The link needs the port the launcher actually chose, so it can only be added after start.
    links.addWikiLink("wiki", "Wiki", URI.create(url()));
    links.setSecret(SECRET);
  }

  String url() {
    return "http://localhost:" + launcher.port();
  }

  @Override
  public void close() throws Exception {
    launcher.stop();
  }
}
