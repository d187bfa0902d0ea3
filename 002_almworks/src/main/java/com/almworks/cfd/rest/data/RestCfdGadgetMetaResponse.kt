package com.almworks.cfd.rest.data

import com.almworks.structure.commons.rest.data.RestStructure
import com.almworks.structure.commons.rest.data.RestUser
import com.almworks.structure.commons.rest.util.ErrorCollection

/**
 * What the gadget shows about its settings: the user, the two structures, and the errors found.
 */
class RestCfdGadgetMetaResponse {
    var loggedInUser: RestUser? = null
    var scopeStructure: RestStructure? = null
    var trainingStructure: RestStructure? = null
    /**
     * Every field is null until the resource fills it in, so readers must allow for null.
     */
    var errors: ErrorCollection? = null
}
