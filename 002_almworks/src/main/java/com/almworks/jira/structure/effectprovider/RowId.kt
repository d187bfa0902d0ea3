package com.almworks.jira.structure.effectprovider

/**
 * A structure row id, as the conversion effect provider's steps name it (their closures pass it where
 * `ConversionEffectProvider` takes a `Long`).
 */
typealias RowId = Long
