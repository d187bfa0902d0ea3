/*
 * Routes generator operations to the persistent or the transient manager, depending on the
 * partition of the generator ID. Missing generators and module failures become StructureException
 * errors. Successful persistent updates and deletes are reported to the ItemTracker as changes of
 * the generator item, while transient deletes are not reported. Resolving looks up the spec and
 * then asks the extension service's generator registry for a ResolvedGenerator built from the
 * module key, parameters and owning structure.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.row.IdPartitioning;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GeneratorManagerFacade implements GeneratorManagerInternals {

    private final PersistentGeneratorManager myPersistentManager;
    private final TransientGeneratorManager myTransientManager;
    private final ExtensionService myExtensionService;
    private final ItemTracker myItemTracker;

    public GeneratorManagerFacade(PersistentGeneratorManager persistentManager, TransientGeneratorManager transientManager,
        ExtensionService extensionService, ItemTracker itemTracker) {
        myPersistentManager = persistentManager;
        myTransientManager = transientManager;
        myExtensionService = extensionService;
        myItemTracker = itemTracker;
    }

    @Override
    public long createGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure) throws StructureException {
        return myPersistentManager.createGenerator(new GeneratorSpec(moduleKey, parameters, owningStructure));
    }

    @Override
    public long createTransientGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters)
        throws StructureException
    {
        // Transient generators are always created without an owning structure.
        return myTransientManager.createGenerator(new GeneratorSpec(moduleKey, parameters, null));
    }

    public long restoreGenerator(long genId, @NotNull String moduleKey, @Nullable Map<String, Object> parameters) {
        // Restoring builds the spec with a null owning structure, so the restored generator has
        // none.
        return myPersistentManager.restoreGenerator(genId, new GeneratorSpec(moduleKey, parameters, null));
    }

    @Override
    public void updateGenerator(long id, @NotNull String moduleKey,
        @Nullable Map<String, Object> parameters, @Nullable Long owningStructure) throws StructureException {

        // Only persistent generators can be edited: a false result from the store means no row has
        // that ID and is reported as not found. Any non-persistent ID is rejected as an invalid
        // parameter.
        if (IdPartitioning.isPersistentId(id)) {
            if (myPersistentManager.updateGenerator(id, new GeneratorSpec(moduleKey, parameters, owningStructure))) {
                myItemTracker.recordChange(CoreIdentities.generator(id));
                return;
            }
            throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(CoreIdentities.generator(id))
                .withLocalizedMessage("s.generator.edit.error.not-found", id);
        }
        throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.generator.edit.error.not-editable", id);
    }

    public void deleteGenerator(long id) throws StructureException {
        // Deleting an unknown ID passes silently in both branches; a change is recorded only when
        // a persistent row was actually removed.
        if (IdPartitioning.isPersistentId(id)) {
            if (myPersistentManager.deleteGenerator(id)) {
                myItemTracker.recordChange(CoreIdentities.generator(id));
            }
        } else {
            myTransientManager.deleteGenerator(id);
        }
    }

    @Override
    @NotNull
    public GeneratorSpec getGenerator(long id) throws StructureException {
        GeneratorSpec spec = getSpec(id);
        if (spec == null) {
            throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(CoreIdentities.generator(id)).withoutMessage();
        }
        return spec;
    }

    @Override
    @NotNull
    public ResolvedGenerator<?> resolveGenerator(long id) throws StructureException {
        return resolveGenerator(id, getGenerator(id));
    }

    @Override
    @NotNull
    public ResolvedGenerator<?> resolveGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure) throws StructureException {
        // An ad-hoc spec has no stored ID, so 0 is passed only to tag a possible module error.
        return resolveGenerator(0, new GeneratorSpec(moduleKey, parameters, owningStructure));
    }

    @NotNull
    private ResolvedGenerator<?> resolveGenerator(long id, GeneratorSpec spec) throws StructureException {
        // StructureException passes through unchanged; any other exception or LinkageError from
        // the module is wrapped as MODULE_ERROR for the generator ID.
        try {
            return myExtensionService.getStructureGenerators().resolve(spec.getModuleKey(), spec.getParameters(),
                spec.getOwningStructure());
        } catch (StructureException e) {
            throw e;
        } catch (Exception|LinkageError e) {
            throw StructureErrors.MODULE_ERROR.causedBy(e).forItem(CoreIdentities.generator(id)).withoutMessage();
        }
    }

    @Override
    @Nullable
    public String getModuleKey(long id) {
        GeneratorSpec spec = getSpec(id);
        return spec == null ? null : spec.getModuleKey();
    }

    @Nullable
    private GeneratorSpec getSpec(long id) {
        // Every ID that is not persistent, including 0, goes to the transient manager.
        return IdPartitioning.isPersistentId(id) ? myPersistentManager.getGenerator(id) : myTransientManager.getGenerator(id);
    }

    /**
     * Only the persistent manager exposes a cache to clear.
     */
    public void clearCaches() {
        myPersistentManager.clearCaches();
    }
}
