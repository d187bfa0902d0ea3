/* Stand-in for the issue-tracker host (no registry serves it): the administrator's user anonymisation, run over the plug-ins' handlers. */
package launcher.jira;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler;
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter;
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler;
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter;

import java.util.ArrayList;
import java.util.List;

import launcher.LoadedPlugin;
import launcher.PluginSystem;

/**
 * Anonymising a user as the host's administration does it, in its three parts: the user's data removed, the user's
 * key changed, what the user owns given to another user. Each part asks every handler module of the enabled
 * plug-ins (a module whose class is the part's handler type) either what it would change or to change it.
 */
public class HostUserAnonymization {
    private final PluginSystem plugins;
    private final HostData data;

    HostUserAnonymization(PluginSystem plugins, HostData data) {
        this.plugins = plugins;
        this.data = data;
    }

    public List<AffectedEntity> affectedByRemoval(String userKey) {
        UserAnonymizationParameter parameter = () -> userKey;
        List<AffectedEntity> result = new ArrayList<>();
        handlers(UserAnonymizationHandler.class).forEach(h -> result.addAll(h.getAffectedEntities(parameter)));
        return result;
    }

    public List<ServiceResult> removeData(String userKey) {
        UserAnonymizationParameter parameter = () -> userKey;
        List<ServiceResult> result = new ArrayList<>();
        handlers(UserAnonymizationHandler.class).forEach(h -> result.add(h.update(parameter)));
        return result;
    }

    public List<AffectedEntity> affectedByKeyChange(String userKey, String newKey) {
        List<AffectedEntity> result = new ArrayList<>();
        handlers(UserKeyChangeHandler.class).forEach(h -> result.addAll(h.getAffectedEntities(keyChange(userKey, newKey))));
        return result;
    }

    public List<ServiceResult> changeKey(String userKey, String newKey) {
        // the host gives the user the new key first, then asks the handlers to follow it
        data.changeUserKey(userKey, newKey);
        List<ServiceResult> result = new ArrayList<>();
        handlers(UserKeyChangeHandler.class).forEach(h -> result.add(h.update(keyChange(userKey, newKey))));
        return result;
    }

    public List<AffectedEntity> affectedByTransfer(String userKey, String toUserKey) {
        List<AffectedEntity> result = new ArrayList<>();
        handlers(OwnershipTransferHandler.class).forEach(h -> result.addAll(h.getAffectedEntities(transfer(userKey, toUserKey))));
        return result;
    }

    public List<ServiceResult> transferOwnership(String userKey, String toUserKey) {
        List<ServiceResult> result = new ArrayList<>();
        handlers(OwnershipTransferHandler.class).forEach(h -> result.add(h.update(transfer(userKey, toUserKey))));
        return result;
    }

    private <H> List<H> handlers(Class<H> type) {
        List<H> result = new ArrayList<>();
        for (LoadedPlugin plugin : plugins.enabledPlugins()) {
            result.addAll(plugin.enabledModulesByClass(type));
        }
        return result;
    }

    private static UserPropertyChangeParameter keyChange(String userKey, String newKey) {
        return new UserPropertyChangeParameter() {
            public String getOriginal() { return userKey; }
            public String getTarget() { return newKey; }
        };
    }

    private static OwnershipTransferParameter transfer(String userKey, String toUserKey) {
        return new OwnershipTransferParameter() {
            public String getCurrentUserKey() { return userKey; }
            public String getTransferToUserKey() { return toUserKey; }
        };
    }
}
