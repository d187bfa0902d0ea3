/*
 * Carries an incremental forest change. The update formula comes from
 * TransferFormat.toUpdateFormula, and updateFrom and the inherited version record the two versions
 * that the ForestUpdate.Incremental spans.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.api.forest.ForestUpdate;
import com.almworks.jira.structure.services.StructurePluginHelper;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIncrementalForestUpdate extends RestForestUpdate {
  @XmlElement
  protected long updateFrom;
  @XmlElement
  protected String update;


  public RestIncrementalForestUpdate(ForestUpdate.Incremental forestUpdate, StructurePluginHelper helper) {
    super(forestUpdate.getStructureId(), forestUpdate.getVersion());
    // updateFrom holds getFromVersion() and the inherited version holds getVersion(), so a reader
    // gets both ends of the change in one object.
    updateFrom = forestUpdate.getFromVersion();
    update = TransferFormat.toUpdateFormula(forestUpdate, helper);
  }

  /**
   * JAXB needs this no-argument constructor to unmarshal the class.
   */
  public RestIncrementalForestUpdate() {
  }

  @Override
  public String toString() {
    return "RestIncrementalForestUpdate{" +
        "structure=" + structure +
        ", version=" + version +
        ", updateFrom=" + updateFrom +
        ", update='" + update + '\'' +
        '}';
  }
}
