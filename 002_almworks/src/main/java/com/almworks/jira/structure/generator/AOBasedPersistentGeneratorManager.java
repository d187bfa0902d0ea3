/*
 * Stores generator specs as GeneratorAO rows through AOHelper, with reads going through a cache
 * keyed by generator ID whose loader reads the row on a miss. Callers see persistent-partition
 * IDs, and each database access converts them to the AO primary key with IdPartitioning and back.
 * Each successful create, restore, update or delete invalidates that ID's cache entry, so the next
 * getGenerator reloads it, and clearCaches drops all entries. Every public storage operation calls
 * check() before touching the database.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.generator.GeneratorSpec;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.GeneratorAO;
import com.almworks.jira.structure.row.IdPartitioning;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AOBasedPersistentGeneratorManager extends LifecycleAwareComponent implements PersistentGeneratorManager, CachingComponent {
    /**
     * Extracts the AO primary key for createWithID, and yields null for a null row.
     */
    private static final La<GeneratorAO, Integer> GENERATOR_ID = new La<GeneratorAO, Integer>() {
        @Override
        public Integer la(GeneratorAO argument) {
            return argument == null ? null : argument.getID();
        }
    };

    private final AOHelper myActiveObjects;
    /**
     * The loader returns Option.none() for a missing row, so absence is cached as a value just
     * like a found spec.
     */
    private final Cache<Long, Option<GeneratorSpec>> myCache;
    /**
     * WHERE fragment matching the C_ID column, built lazily by AOHelper.sql and reused by every
     * deleteGenerator call.
     */
    private final StrongLazyReference<String> myDeleteWhereClause;

    public AOBasedPersistentGeneratorManager(AOHelper activeObjects, SyncToolsFactory syncToolsFactory) {
        myActiveObjects = activeObjects;
        myCache = syncToolsFactory.getCache("generator", CommonCacheSettings.slowlyExpiring("structure.generator.cache.timeout"), new GeneratorLoader());
        myDeleteWhereClause = activeObjects.sql("%s = ?", "C_ID");
    }

    @Override
    public long createGenerator(@NotNull GeneratorSpec spec) {
        check();
        GeneratorAO ao = myActiveObjects.create(GeneratorAO.class,
                new DBParam("C_MODULE_KEY", spec.getModuleKey()),
                new DBParam("C_PARAMETERS", serializeParameters(spec.getParameters())),
                new DBParam("C_OWNING_STRUCTURE", spec.getOwningStructure()));
        // Converts the database-assigned key into a persistent-partition ID; invalidating it
        // discards any none entry cached for that ID before the row existed.
        long genId = IdPartitioning.toIdFromPersistent(ao.getID());
        myCache.invalidate(genId);
        return genId;
    }

    @Override
    public long restoreGenerator(long genId, @NotNull GeneratorSpec spec) {
        check();
        assert IdPartitioning.isPersistentId(genId) : genId;
        // Inserts under the caller's key instead of a database-assigned one; the key returned is
        // converted back, so the result reflects what was actually stored.
        int genAoId = myActiveObjects.createWithID(GeneratorAO.class, "C_ID", GENERATOR_ID,
                IdPartitioning.fromIdToPersistent(genId),
                new DBParam("C_MODULE_KEY", spec.getModuleKey()),
                new DBParam("C_PARAMETERS", serializeParameters(spec.getParameters())),
                new DBParam("C_OWNING_STRUCTURE", spec.getOwningStructure()));
        genId = IdPartitioning.toIdFromPersistent(genAoId);
        myCache.invalidate(genId);
        return genId;
    }

    @Nullable
    private static String serializeParameters(@Nullable Map<?, ?> parameters) {
        // Null and empty maps are both stored as a null column rather than as JSON.
        return parameters == null || parameters.isEmpty() ? null : StructureUtil.toJson(parameters);
    }

    @Nullable
    @Override
    public GeneratorSpec getGenerator(long genId) {
        check();
        assert IdPartitioning.isPersistentId(genId) : genId;
        try {
            // A cache miss goes to GeneratorLoader; a none result becomes null, and load failures
            // are rethrown as StorageSubsystemException.
            return myCache.get(genId).getOrNull();
        } catch (Cache.LoadException e) {
            throw new StorageSubsystemException(e);
        }
    }

    @Override
    public boolean updateGenerator(long genId, @NotNull GeneratorSpec spec) {
        check();
        assert IdPartitioning.isPersistentId(genId) : genId;
        boolean updated = false;
        try {
            GeneratorAO ao = myActiveObjects.get(GeneratorAO.class, IdPartitioning.fromIdToPersistent(genId));
            if (ao != null) {
                ao.setModuleKey(spec.getModuleKey());
                ao.setParameters(serializeParameters(spec.getParameters()));
                ao.setOwningStructure(spec.getOwningStructure());
                AOHelper.save(ao);
                updated = true;
            }
        } finally {
            // Invalidation sits in finally but runs only once the save has completed, so a failed
            // lookup or save leaves the cached entry untouched.
            if (updated) {
                myCache.invalidate(genId);
            }
        }
        return updated;
    }

    @Override
    public boolean deleteGenerator(long genId) {
        check();
        assert IdPartitioning.isPersistentId(genId) : genId;
        boolean updated = false;
        try {
            // A deleted row count above zero means the generator existed; a count of 0 leaves
            // updated false and the cache as it was.
            updated = myActiveObjects.deleteWithSQL(GeneratorAO.class, myDeleteWhereClause.get(),
                    IdPartitioning.fromIdToPersistent(genId))
                    > 0;
        } finally {
            if (updated) {
                myCache.invalidate(genId);
            }
        }
        return updated;
    }

    @Override
    public void clearCaches() {
        myCache.invalidateAll();
    }

    /**
     * The cache is keyed by generator ID only, so this class has no per-user entries to clear.
     */
    @Override
    public void clearUserCaches(@NotNull ApplicationUser user) {
    }

    /**
     * On a cache miss, reads the row by its AO key and rebuilds a GeneratorSpec from the module
     * key, the JSON parameters and the owning structure.
     */
    private class GeneratorLoader implements Cache.Loader<Long, Option<GeneratorSpec>> {
        @NotNull
        @Override
        public Option<GeneratorSpec> load(@NotNull Long key) throws Exception {
            GeneratorAO ao = myActiveObjects.get(GeneratorAO.class, IdPartitioning.fromIdToPersistent(key));
            if (ao == null) {
                return Option.none();
            }
            return Option.some(new GeneratorSpec(ao.getModuleKey(), StructureUtil.fromJson(ao.getParameters()), ao.getOwningStructure()));
        }
    }
}
