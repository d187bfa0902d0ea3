/*
 * A stateless function mapping an item identity to its generic item key; throws
 * NullPointerException when the helper returns null.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.extension.item.generic.GenericItemTypeHelper

internal object ConversionEffectProviderSupportInfoMapClosure2 : (ItemIdentity) -> String {
    override fun invoke(p1: ItemIdentity) = GenericItemTypeHelper.getGenericItemKey(p1)!!
}
