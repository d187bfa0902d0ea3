/*
 * Builds the data for an information popup: the Structure version, license and update status, the
 * cluster node id, and the same details for each companion app in PluginDetails. Each enum entry
 * is looked up among enabled plugins, and its license comes from the matching core extension.
 * License details are filled in only for logged-in users. Anonymous callers still get versions,
 * update flags and links.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestAppLicenseInfo;
import com.almworks.jira.structure.rest.v2.data.RestInfoPopup;
import com.almworks.jira.structure.util.PluginUpdateChecker;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("/info-popup")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
@AnonymousSiteAccess
public class InfoPopupResource extends AbstractStructurePluginResource {
    private final PluginAccessor myPluginAccessor;
    private final ClusterManager myClusterManager;
    private final PluginUpdateChecker myUpdatesChecker;
    private final StructureLicenseManagerImpl myLicenseManager;
    private final ExtensionService myExtensionService;

    @Inject
    public InfoPopupResource(StructurePluginHelper helper,
                             PluginAccessor pluginAccessor,
                             ClusterManager clusterManager,
                             PluginUpdateChecker updatesChecker,
                             StructureLicenseManagerImpl licenseManager,
                             ExtensionService extensionService) {
        super(helper);
        myPluginAccessor = pluginAccessor;
        myClusterManager = clusterManager;
        myUpdatesChecker = updatesChecker;
        myLicenseManager = licenseManager;
        myExtensionService = extensionService;
    }

    @GET
    public Response getInfoPopup() {
        List<RestInfoPopup.RestPluginDetails> plugins = new ArrayList<>();
        // One entry is added per PluginDetails constant, including apps that are not installed or
        // not enabled.
        for (PluginDetails details : PluginDetails.values()) {
            Plugin plugin = myPluginAccessor.getEnabledPlugin(details.myKey);
            // A missing or disabled plugin yields a null version and skips the update check. E.g.
            // if only the Gantt plugin is enabled, the other entries carry version null and
            // updateAvailable false.
            String version = plugin != null ? plugin.getPluginInformation().getVersion() : null;
            boolean updateAvailable = plugin != null && myUpdatesChecker.isUpdateAvailable(plugin.getKey());
            plugins.add(createRestPluginDetails(details, version, getStructureExtensionLicenseInfo(details), updateAvailable));
        }
        String structureVersion = Util.getStructureVersion();
        // Structure's own update status is checked under its plugin key, separately from the
        // entries above.
        boolean structureUpdateAvailable = myUpdatesChecker.isUpdateAvailable("com.almworks.jira.structure");
        String nodeId = myClusterManager.getNodeId();
        return ok(new RestInfoPopup(structureVersion, getStructureLicenseInfo(), structureUpdateAvailable, nodeId, plugins));
    }

    @Nullable
    private RestAppLicenseInfo getStructureLicenseInfo() {
        // Returning null here withholds license details from anonymous callers.
        if (myHelper.getUser() == null) {
            // not authorized
            return null;
        }
        return getLicenseInfo(myLicenseManager.getEffectiveLicense());
    }

    @Nullable
    private RestAppLicenseInfo getStructureExtensionLicenseInfo(PluginDetails details) {
        if (myHelper.getUser() == null) {
            // not authorized
            return null;
        }
        // Each step can come up empty: no core extension for the key, no support info, no license,
        // or getLicenseInfo returning null. Any of these gives null.
        return getStructureExtension(details)
                .map(StructureCoreExtension::getAppSupportInfo)
                .map(AppSupportInfo::getLicense)
                .map(this::getLicenseInfo)
                .orElse(null);
    }

    @Nullable
    private RestAppLicenseInfo getLicenseInfo(@NotNull LicenseData licenseData) {
        // Marketplace licenses and the DISABLED constant, compared by identity, are reported as
        // given. Any other license is replaced by the bundle license, and nothing is returned when
        // that is DISABLED too.
        if (licenseData.isMarketplaceLicense() || licenseData == LicenseData.DISABLED) {
            return RestAppLicenseInfo.withLicenseData(licenseData);
        }
        LicenseData bundleLicense = myLicenseManager.getBundleLicense();
        return bundleLicense == LicenseData.DISABLED ? null : RestAppLicenseInfo.withLicenseData(bundleLicense);
    }

    private Optional<StructureCoreExtension> getStructureExtension(PluginDetails details) {
        // A key with no entry in the core extension map becomes an empty Optional.
        return Optional.ofNullable(myExtensionService.getCoreExtensions()
                .get(details.myExtensionKey));
    }

    private RestInfoPopup.RestPluginDetails createRestPluginDetails(PluginDetails details, String version,
                                                                    @Nullable RestAppLicenseInfo licenseInfo, boolean updateAvailable) {
        // Links come straight from the enum constant, and a null link, such as DELIVER's try-it
        // link, is passed on unchanged.
        RestInfoPopup.RestPluginLinks links = new RestInfoPopup.RestPluginLinks(
            details.myGettingStarted,
            details.myDocumentation,
            details.myTryIt
        );
        return new RestInfoPopup.RestPluginDetails(details.myKey, details.myName, version, licenseInfo, updateAvailable, links);
    }

    // Fixed list of companion apps shown in the popup, each with a plugin key, core extension key,
    // display name and three link targets.
    public enum PluginDetails {
        GANTT("com.almworks.structure.gantt"
                , "com.almworks.structure.gantt:gantt-extension"
                , "Structure.Gantt"
                , "https://docs.example/structure/gantt-guide"
                , "https://docs.example/structure/ganttdoc"
                , "http://demo.example/gantt-demo"),
        PAGES("com.almworks.structure.pages"
                , "com.almworks.structure.pages:pages-extension"
                , "Structure.Pages"
                , "https://docs.example/structure/pages-guide"
                , "https://docs.example/structure/pagesdoc"
                , "http://demo.example/pages-demo"),
        DELIVER("com.almworks.structure.deliver"
                , "com.almworks.structure.deliver:deliver-extension"
                , "Structure.Deliver"
                , "https://docs.example/structure/deliverdocs"
                , "https://docs.example/structure/deliverdocs", null),
        TESTY("com.almworks.testy"
          , null
          , "Structure.Testy"
          , "https://docs.example/structure/testy-guide"
          , "https://docs.example/structure/testydoc"
          , "http://demo.example/testy-demo");

        /**
         * Used to find the enabled plugin and check its updates, and returned to the client as the
         * entry's key.
         */
        private final String myKey;
        /**
         * Key into the core extension map; TESTY has none.
         */
        private final String myExtensionKey;
        private final String myName;
        private final String myGettingStarted;
        private final String myDocumentation;
        private final String myTryIt;

        PluginDetails(String key, String extensionKey, String name, String gettingStarted, String documentation, String tryIt) {
            this.myKey = key;
            this.myExtensionKey = extensionKey;
            this.myName = name;
            this.myGettingStarted = gettingStarted;
            this.myDocumentation = documentation;
            this.myTryIt = tryIt;
        }
    }
}
