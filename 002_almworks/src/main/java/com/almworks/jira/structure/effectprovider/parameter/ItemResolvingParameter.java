/*
 * Generic parameter for any item addressed by a long id. The stored number and the item type given
 * at construction form an ItemIdentity, which the ItemResolver turns into an object of the
 * expected class. A missing id resolves to null, while an id the resolver cannot match gives an
 * error with the configured message key and the id. The description comes from the supplied
 * function, not from toString.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Store `long` value in parameters which is long id of item.
 * The value is described with the toString function given to the constructor.
 * @param <V> item to store in the parameter.
 */
public class ItemResolvingParameter<V> extends AbstractParameter<V> {
  private final ItemResolver myItemResolver;
  /**
   * Item type string that is paired with the stored id to build the identity.
   */
  private final String myItemType;
  /**
   * Message key for the error when the id does not resolve; the id is passed as its argument.
   */
  private final String myNoValueMessageKey;
  /**
   * Class handed to the resolver so that the result is typed as V.
   */
  private final Class<V> myValueClass;
  private final Function<V, String> myToStringFunction;

  public ItemResolvingParameter(
    ItemResolver itemResolver,
    String key,
    String itemType,
    String noValueMessageKey,
    Class<V> valueClass,
    Function<V, String> toStringFunction
  ) {
    super(key);

    myItemResolver = itemResolver;
    myItemType = itemType;
    myNoValueMessageKey = noValueMessageKey;
    myValueClass = valueClass;
    myToStringFunction = toStringFunction;
  }

  @Override
  public Response<V> resolve(StoredEffect currentEffect) {
    Long objectId = StructureUtil.getSingleParameterLong(currentEffect.getParameters(), myKey);
    if (objectId == null) {
      return Response.value(null);
    }
    ItemIdentity itemIdentity = ItemIdentity.longId(myItemType, objectId);

    V version = myItemResolver.resolveItem(itemIdentity, myValueClass);
    if (version == null) {
      return Response.error(myNoValueMessageKey, objectId);
    }
    return Response.value(version);
  }

  @Override
  public String describeExistingValue(@NotNull V value) {
    return myToStringFunction.apply(value);
  }
}
