/*
 * Builds and serves per-locale translation bundles for widget web resources. When a resource URL
 * is built, the current user's locale, the web-resource i18n state hash and any "i18n-prefixes"
 * parameter declared on the plugin module are added to it. When that resource is requested, the
 * query values are parsed back and passed to the shared cache. Missing prefixes fall back to a
 * fixed list, and a missing or unparsable locale falls back to Locale.US. The locale travels as
 * language, country and variant joined by hyphens, so serialize and deserialize must stay in step.
 */
package com.almworks.structure.commons.i18n;

import com.almworks.structure.compat.i18n.QueryKeys;
import com.almworks.structure.compat.i18n.UrlBuilderDelegate;
import com.almworks.structure.compat.i18n.WidgetI18nTransformerCommon;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.webresource.WebResourceIntegration;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WidgetI18nTransformerCommonImpl implements WidgetI18nTransformerCommon {
    private static final Logger logger = LoggerFactory.getLogger(WidgetI18nTransformerCommonImpl.class);

    /**
     * Comma-separated key prefixes, used whenever a translation request carries no prefixes of its
     * own.
     */
    private final String myDefaultPrefixes =  "sw.,s.w.,st.widget.,s.g.,s.generic.,s.cfd.,st.search.,s.iv.,s.end-of-life.,s.stats-offer.,s.manage.perm,s.upm.,"
            + "str.admin.config.permission,str.admin.dark,s.permissions.,s.p,s.issueDetails.,s.itemDetails.,s.tpl.structure,str.admin.support.syncAuditLog.,s.action,s.gantt,"
            + "common.words.,s.effector,str.admin.attrSensitivity.,user.picker.,userpicker.,assignee.types.,reporter.types.,common.resolution.,common.filters.,s.tempo,s.ext.it.item.,"
            + "s.wp.";
    private final JiraAuthenticationContext myAuthenticationContext;
    private final WidgetI18nCache myCache;
    private final WebResourceIntegration myWrIntegration;

    public WidgetI18nTransformerCommonImpl(JiraAuthenticationContext authenticationContext,
        WidgetI18nCache cache, WebResourceIntegration wrIntegration)
    {
        myAuthenticationContext = authenticationContext;
        myCache = cache;
        myWrIntegration = wrIntegration;
    }

    @Override
    public void makeUrlBuilder(@NotNull String pluginKey, @NotNull String moduleKey, @NotNull UrlBuilderDelegate urlBuilder) {
        Locale locale = myAuthenticationContext.getLocale();
        // Without a locale, neither the locale parameter nor the hash is added, so a later
        // getTranslation call falls back to Locale.US.
        if (locale != null) {
            String hash = myWrIntegration.getI18nStateHash();
            urlBuilder.addToQueryString(QueryKeys.LOCALE, serialize(locale));
            urlBuilder.addToHash(QueryKeys.LOCALE_HASH, hash);
        }

        String prefixes = getPrefixesFromTransformerParams(pluginKey, moduleKey);
        // A module without the "i18n-prefixes" parameter adds nothing here, and the request is
        // then served with myDefaultPrefixes.
        if (StringUtils.isNotBlank(prefixes)) {
            urlBuilder.addToQueryString(QueryKeys.PREFIXES, prefixes);
        }
    }

    /**
     * Returns null when the plugin is not installed, the module key is unknown, or the module
     * declares no "i18n-prefixes" parameter.
     */
    private String getPrefixesFromTransformerParams(
        @NotNull String pluginKey, @NotNull String moduleKey)
    {
        PluginAccessor pluginAcc = myWrIntegration.getPluginAccessor();
        Plugin plugin = pluginAcc.getPlugin(pluginKey);
        if (plugin == null) {
            return null;
        }

        ModuleDescriptor<?> desc = plugin.getModuleDescriptor(moduleKey);
        if (desc == null) {
            return null;
        }

        return desc.getParams().get("i18n-prefixes");
    }

    @Override
    @NotNull
    public DownloadableResource getTranslation(@Nullable String prefixes, @Nullable String locale)  {
        return myCache.getTranslation(getPrefixesFromQueryParams(prefixes), getLocaleFromQueryParams(locale));
    }

    private String getPrefixesFromQueryParams(String prefixes) {
        // A null, empty or whitespace-only value, such as "  ", selects the default prefix list.
        return StringUtils.isNotBlank(prefixes) ? prefixes : myDefaultPrefixes;
    }

    private Locale getLocaleFromQueryParams(String localeKey) {
        try {
            // A blank key and a malformed key both end in Locale.US; only the
            // IllegalArgumentException thrown by deserialize is caught.
            return StringUtils.isNotBlank(localeKey) ? deserialize(localeKey) : Locale.US;
        } catch (IllegalArgumentException e) {
            logger.debug("Failed to parse locale", e);
            return Locale.US;
        }
    }

    /**
     * Stops at the first blank part, so a variant is dropped when the country is blank: en with US
     * gives "en-US", and fr with no country gives "fr".
     */
    private static String serialize(Locale locale) {
        StringBuilder str = new StringBuilder(locale.getLanguage());
        String country = locale.getCountry();
        if (StringUtils.isBlank(country)) return str.toString();
        str.append("-").append(country);
        String variant = locale.getVariant();
        if (StringUtils.isBlank(variant)) return str.toString();
        str.append("-").append(variant);
        return str.toString();
    }

    /**
     * String.split drops trailing empty strings, so "en-" becomes one part and yields new
     * Locale("en"), while "de-DE" yields language "de" and country "DE".
     */
    private static Locale deserialize(String str) {
        String[] split = str.split("-");
        switch (split.length) {
            case 1:
                return new Locale(split[0]);
            case 2:
                return new Locale(split[0], split[1]);
            case 3:
                return new Locale(split[0], split[1], split[2]);
        }
        // Reached for four or more parts, such as "a-b-c-d", and caught by
        // getLocaleFromQueryParams.
        throw new IllegalArgumentException("Cannot parse locale: " + str);
    }

}
