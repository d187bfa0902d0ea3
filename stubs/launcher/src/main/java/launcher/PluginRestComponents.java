/* Stand-in for the hosts' plug-in runtime (no registry serves it): REST providers made with the plug-in's components. */
package launcher;

import org.glassfish.hk2.api.Injectee;
import org.glassfish.hk2.api.JustInTimeInjectionResolver;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

import javax.inject.Inject;

/**
 * A class that a plug-in's REST registers itself (e.g. the request filters that its {@code DynamicFeature} binds to a
 * resource method) is made by the REST runtime; what the runtime does not know for its constructor or fields comes
 * from the plug-in's components and the host's services, as for the plug-in's resources.
 */
public class PluginRestComponents implements JustInTimeInjectionResolver {
    private final ServiceLocator locator;
    private final LoadedPlugin plugin;

    @Inject
    public PluginRestComponents(ServiceLocator locator, LoadedPlugin plugin) {
        this.locator = locator;
        this.plugin = plugin;
    }

    @Override
    public boolean justInTimeResolution(Injectee injectee) {
        if (!(injectee.getRequiredType() instanceof Class) || !injectee.getRequiredQualifiers().isEmpty()) {
            return false;
        }
        Class<?> type = (Class<?>) injectee.getRequiredType();
        Object component = plugin.injector().resolve(type, injectee.getInjecteeClass());
        if (component == null) {
            return false;
        }
        ServiceLocatorUtilities.addOneConstant(locator, component, null, type);
        return true;
    }
}
