/*
 * Carries a complete forest as one formula string produced by TransferFormat.toFormula, plus an
 * optional root id. The structure and version fields come from RestForestUpdate.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.StructurePluginHelper;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestFullForestUpdate extends RestForestUpdate {
  @XmlElement
  protected Long root;
  @XmlElement
  protected String formula;

  public RestFullForestUpdate(long structureId, long versionId, Long root, Forest forest, StructurePluginHelper helper) {
    super(structureId, versionId);
    // A root that is null, zero or negative becomes null, so a root of 0 or -5 is left out instead
    // of being sent.
    this.root = root == null || root <= 0 ? null : root;
    formula = TransferFormat.toFormula(forest, helper);
  }

  /**
   * JAXB needs this no-argument constructor to unmarshal the class.
   */
  public RestFullForestUpdate() {
  }

  @Override
  public String toString() {
    return "RestFullForestUpdate{" +
        "structure=" + structure +
        ", version=" + version +
        ", root='" + root + '\'' +
        ", formula='" + formula + '\'' +
        '}';
  }
}
