/*
 * Builds attribute loader builders limited to the artificial item type with GenericItem items,
 * either plain or derived from another attribute. A derived builder declares the other attribute
 * as a dependency and computes its value by passing that attribute's value through a mapping. The
 * overload that takes a plain Kotlin function wraps it into the BiFunction form.
 */
package com.almworks.jira.structure.extension.attribute

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SharedAttributeLoaders
import com.almworks.jira.structure.api.attribute.loader.builder.ItemAttributeLoaderBuilder
import com.almworks.jira.structure.api.item.generic.GenericItem

import java.util.function.BiFunction

/**
 * Creates an item loader builder restricted to artificial task items.
 */
fun <T> artificialTaskLoader(spec: AttributeSpec<T>): ItemAttributeLoaderBuilder<T, GenericItem> =
    SharedAttributeLoaders.itemLoader(spec)
        .itemType("com.almworks.jira.structure:type-artificial")
        .itemClass(GenericItem::class.java)

/**
 * Derived attributes are calculated based on the value of some other attribute.
 */
fun <T, D> derivedArtificialTaskLoader(
    spec: AttributeSpec<T>,
    dependentSpec: AttributeSpec<D>,
    map: BiFunction<D, AttributeLoaderContext, T>
): ItemAttributeLoaderBuilder<T, GenericItem> = artificialTaskLoader(spec)
    .dependency(dependentSpec)
    .valueFunction { _, ctx -> mapDependency(dependentSpec, map, ctx) }

/**
 * Adapts a context-free mapping by ignoring the context argument, then delegates to the BiFunction
 * overload, so both share one dependency setup.
 */
fun <T, D> derivedArtificialTaskLoader(
    spec: AttributeSpec<T>,
    dependentSpec: AttributeSpec<D>,
    map: (D) -> T
): ItemAttributeLoaderBuilder<T, GenericItem> =
    derivedArtificialTaskLoader(spec, dependentSpec) { d, _ -> map(d) }

// A missing dependency value yields no value, without calling the mapping.
private fun <D, T> mapDependency(
    dependentSpec: AttributeSpec<D>,
    map: BiFunction<D, in AttributeLoaderContext, out T>,
    ctx: ItemAttributeContext
): T? {
    // This value can be read here because the derived builder declared dependentSpec as a
    // dependency.
    val dependencyValue = ctx.getDependencyValue(dependentSpec)
    // The mapping gets the same context object as an AttributeLoaderContext, so it can read
    // loader-level data as well as the dependency value.
    return if (dependencyValue != null) map.apply(dependencyValue, ctx as AttributeLoaderContext) else null
}
