package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.error.StructureException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A synchronizer that can read the parameters stored by its predecessor in the 2.x data.
 */
public interface Structure2xBackwardCompatibleSynchronizer extends StructureSynchronizer {
  /**
   * @return the parameters (as for {@link StructureSynchronizer#buildParametersFromForm}) from the
   * serialized 2.x form, or null if they cannot be read
   */
  @Nullable
  Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException;

  /**
   * Reads the parameters that 2.x stored as XML (the parameter classes' JAXB form).
   */
  class SyncMigrationUtil {
    @NotNull
    public static <P> P restoreStructure2xParameters(@NotNull byte[] data, @NotNull Class<P> paramsClass) throws StructureException {
      try {
        // A new JAXBContext is built for each call, and the whole byte array is read as one XML
        // document.
        Object params = javax.xml.bind.JAXBContext.newInstance(paramsClass).createUnmarshaller()
          .unmarshal(new java.io.ByteArrayInputStream(data));
        // Unmarshalling can return an object of another class. That case is reported with the same
        // INVALID_PARAMETER error as a read failure.
        if (!paramsClass.isInstance(params))
          throw com.almworks.jira.structure.api.error.StructureErrors.INVALID_PARAMETER.withMessage("cannot read 2.x parameters (" + paramsClass + ")");
        return paramsClass.cast(params);
      } catch (javax.xml.bind.JAXBException | RuntimeException e) {
        throw com.almworks.jira.structure.api.error.StructureErrors.INVALID_PARAMETER.causedBy(e).withMessage("cannot read 2.x parameters (" + paramsClass + ")");
      }
    }
  }
}
