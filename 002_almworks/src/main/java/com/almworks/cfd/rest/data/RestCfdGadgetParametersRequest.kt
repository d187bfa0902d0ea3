package com.almworks.cfd.rest.data

/**
 * The flow chart gadget's settings, as checked by the gadget resource.
 */
class RestCfdGadgetParametersRequest : RestStructureAgileHierarchyConfig() {
    /**
     * These add to the inherited hierarchy settings; each stays null when the request omits it.
     */
    var scopeStructureId: Long? = null
    var trainingStructureId: Long? = null
    var ignoreThreshold: Int? = null
}
