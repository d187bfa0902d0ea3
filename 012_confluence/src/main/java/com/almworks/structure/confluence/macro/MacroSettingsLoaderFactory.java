package com.almworks.structure.confluence.macro;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.function.Supplier;

/**
 * {@link MacroSettingsLoader} instance factory
 */
public class MacroSettingsLoaderFactory {
  /**
   * Shared by every loader this factory creates.
   */
  private final MacroAppLinkClient myAppLinkClient;
  protected final I18nResolver myI18nResolver;

  public MacroSettingsLoaderFactory(MacroAppLinkClient appLinkClient, I18nResolver i18nResolver) {
    myAppLinkClient = appLinkClient;
    myI18nResolver = i18nResolver;
  }

  /**
   * Creates a {@link MacroSettingsLoader} for a certain type of macro
   *
   * @param macroKey               macro identifier, used to construct i18n keys
   * @param settingsUrl            REST endpoint of the plugin
   * @param createSettings         function to create new settings object
   * @param populateFromResponse   function to populate settings from response entity
   * @param <T>                    {@link CommonSettings} subclass
   * @return {@link MacroSettingsLoader} instance
   */
  public <T extends CommonSettings> MacroSettingsLoader<T> createLoader(String macroKey, String settingsUrl, Supplier<T> createSettings, PopulateSettingsFunction<T> populateFromResponse) {
    // Each call yields an independent loader bound to the given macro key and endpoint, reusing
    // this factory's link client and resolver.
    return new MacroSettingsLoader<>(macroKey, settingsUrl, createSettings, populateFromResponse, myAppLinkClient, myI18nResolver);
  }


}
