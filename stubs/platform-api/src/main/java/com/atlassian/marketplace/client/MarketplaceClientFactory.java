/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.marketplace.client;

/** Makes the Marketplace client; the host stand-in reaches no Marketplace, so every query fails as unreachable. */
public class MarketplaceClientFactory {
    public static MarketplaceClient createMarketplaceClient() {
        return () -> (addonKey, query) -> {
            throw new MpacException();
        };
    }
}
