package com.almworks.cfd.rest;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.structure.commons.rest.util.ErrorCollection;
import com.almworks.structure.commons.rest.util.ValidationError;
import com.atlassian.jira.config.ConstantsManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CfdGadgetResourceTest {
  @Test
  void validateRejectsIgnoreThresholdAboveHundredPercent() {
    Structure structure = (Structure) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Structure.class},
      (p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? 1L
        : m.getName().equals("getEffectivePermission") ? PermissionLevel.VIEW : null);
    StructureManager structures = (StructureManager) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {StructureManager.class}, (p, m, a) -> structure);
    ConstantsManager constants = (ConstantsManager) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {ConstantsManager.class}, (p, m, a) -> m.getName().equals("getAllIssueTypeIds") ? Arrays.asList("10", "11") : null);
    CfdGadgetResource resource = new CfdGadgetResource(SimulationResourceTest.anonymousHelper(), structures, constants);

    System.setProperty("structure.pcfd.enabled", "true");
    Response response;
    try {
      response = resource.validate(1L, 2L, 30, Collections.singletonList("10"), Collections.singletonList("11"),
        "{\"id\":\"team\",\"format\":\"text\"}", "2030-01-31", null, null, "{\"id\":\"resolved\",\"format\":\"time\"}", 150);
    } finally {
      System.clearProperty("structure.pcfd.enabled");
    }

    assertEquals(400, response.getStatus());
    List<ValidationError> errors = (List<ValidationError>) ((ErrorCollection) response.getEntity()).errors;
    assertEquals(1, errors.size());
    assertEquals("ignoreThreshold", errors.get(0).field);
  }
}
