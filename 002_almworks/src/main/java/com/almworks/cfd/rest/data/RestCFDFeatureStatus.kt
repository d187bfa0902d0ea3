package com.almworks.cfd.rest.data

/**
 * Whether the flow chart feature is on.
 */
class RestCFDFeatureStatus {
    /**
     * Off unless set, so a status built without a value reports the feature as disabled.
     */
    var enabled: Boolean = false
}
