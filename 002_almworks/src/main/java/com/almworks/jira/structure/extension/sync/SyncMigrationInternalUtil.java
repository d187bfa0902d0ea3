/*
 * Restores synchronizer parameters from stored bytes into paramsClazz. Java-serialized data is
 * deserialized with class-name renames; any other format goes to the Structure 2.x compatibility
 * utility.
 */
package com.almworks.jira.structure.extension.sync;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.util.Util;

import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class SyncMigrationInternalUtil {
  @NotNull
  public static <P> P restoreStructure2xParameters(byte[] data, Class<P> paramsClazz,
      Supplier<Map<String, ObjectStreamClass>> renames) throws StructureException
  {
    if (data == null)
      throw StructureErrors.INVALID_PARAMETER.withMessage("missing parameters");

    // The renames supplier is called only on this branch.
    if (Util.isSerializedSomething(data)) {
      return restoreSerializedParameters(data, paramsClazz, renames.get());
    } else {
      return Structure2xBackwardCompatibleSynchronizer.SyncMigrationUtil.restoreStructure2xParameters(data, paramsClazz);
    }
  }


  @NotNull
  public static <P> P restoreStructure2xParameters(byte[] data, Class<P> paramsClazz, final String oldClassName) throws
      StructureException
  {
    // Maps the old class name to the descriptor of the current parameters class, so that
    // serialized data written under the old name resolves to paramsClazz.
    return restoreStructure2xParameters(data, paramsClazz, new Supplier<Map<String, ObjectStreamClass>>() {
      public Map<String, ObjectStreamClass> get() {
        return Collections.singletonMap(oldClassName, ObjectStreamClass.lookup(paramsClazz));
      }
    });
  }

  @NotNull
  private static <P> P restoreSerializedParameters(byte[] data, Class<P> paramsClass,
      Map<String, ObjectStreamClass> renames) throws StructureException
  {
    Thread thread = Thread.currentThread();
    ClassLoader loaderBackup = thread.getContextClassLoader();
    // The context class loader is switched to the parameters class's loader for deserialization
    // and restored in finally, even when an exception is thrown.
    thread.setContextClassLoader(paramsClass.getClassLoader());
    try {
      P params = Util.<P>bytesToObject(data, paramsClass, renames);
      // A null result from bytesToObject is reported as an invalid-parameter error.
      if (params == null)
        throw StructureErrors.INVALID_PARAMETER.withMessage("cannot deserialize pre-1.2 parameters (" + paramsClass + ")");

      return params;
    } finally {
      thread.setContextClassLoader(loaderBackup);
    }
  }
}
