package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

/**
 * The version and licence information popup: Structure's version, licence and update, the cluster node, and the
 * known extensions with their links.
 */
public class RestInfoPopup {
  @XmlElement
  public String structureVersion;
  /**
   * A null licence is sent as absent.
   */
  @XmlElement
  @Nullable
  public RestAppLicenseInfo structureLicense;
  @XmlElement
  public boolean structureUpdateAvailable;
  @XmlElement
  @Nullable
  public String nodeId;
  @XmlElement
  public List<RestPluginDetails> plugins;

  /**
   * The plugins list is kept as given, not copied.
   */
  public RestInfoPopup(String structureVersion, @Nullable RestAppLicenseInfo structureLicense, boolean structureUpdateAvailable,
    @Nullable String nodeId, List<RestPluginDetails> plugins)
  {
    this.structureVersion = structureVersion;
    this.structureLicense = structureLicense;
    this.structureUpdateAvailable = structureUpdateAvailable;
    this.nodeId = nodeId;
    this.plugins = plugins;
  }

  /** An extension: its key and name, its version when enabled (else null), its licence and update, its links. */
  public static class RestPluginDetails {
    @XmlElement
    public String key;
    @XmlElement
    public String name;
    @XmlElement
    @Nullable
    public String version;
    @XmlElement
    @Nullable
    public RestAppLicenseInfo license;
    @XmlElement
    public boolean updateAvailable;
    /**
     * links is a separate object so each extension carries its own set of links.
     */
    @XmlElement
    public RestPluginLinks links;

    public RestPluginDetails(String key, String name, @Nullable String version, @Nullable RestAppLicenseInfo license,
      boolean updateAvailable, RestPluginLinks links)
    {
      this.key = key;
      this.name = name;
      this.version = version;
      this.license = license;
      this.updateAvailable = updateAvailable;
      this.links = links;
    }
  }

  /**
   * Of an extension's links, only tryIt is marked nullable.
   */
  public static class RestPluginLinks {
    @XmlElement
    public String gettingStarted;
    @XmlElement
    public String documentation;
    @XmlElement
    @Nullable
    public String tryIt;

    public RestPluginLinks(String gettingStarted, String documentation, @Nullable String tryIt) {
      this.gettingStarted = gettingStarted;
      this.documentation = documentation;
      this.tryIt = tryIt;
    }
  }
}
