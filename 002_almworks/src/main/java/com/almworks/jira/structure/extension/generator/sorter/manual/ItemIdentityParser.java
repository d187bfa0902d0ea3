/*
 * Turns stored text ids back into item identities, exposed as a Guava function so callers can
 * transform lists of strings. Text without a slash is read as a numeric issue id. Text with a
 * slash is read as a numeric item type id, resolved to a type key through the registry, followed
 * by either a numeric id or, after a second slash, a URL-encoded string id. Unparseable input is
 * logged and yields null instead of an exception.
 */
package com.almworks.jira.structure.extension.generator.sorter.manual;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.google.common.base.Function;

import java.text.ParseException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ItemIdentityParser {

  private static final Logger logger = LoggerFactory.getLogger(ItemIdentityParser.class);

  private final ItemTypeRegistry myItemTypeRegistry;

  /**
   * Created once per parser and returned to every caller of getParseFunction.
   */
  private final Function<String, ItemIdentity> parseFunction = new Function<String, ItemIdentity>() {
    @Override
    public ItemIdentity apply(String input) {
      return parseItemId(input);
    }
  };

  public ItemIdentityParser(ItemTypeRegistry itemTypeRegistry) {
    myItemTypeRegistry = itemTypeRegistry;
  }

  public Function<? super String, ? extends ItemIdentity> getParseFunction() {
    return parseFunction;
  }

  @Nullable
  private ItemIdentity parseItemId(String input) {
    if (input.indexOf('/') < 0) {
      // no slash, only issue id
      try {
        // For example "10042" gives a long identity of the issue type with id 10042.
        return ItemIdentity.longId("com.almworks.jira.structure:type-issue", Long.parseLong(input));
      } catch (NumberFormatException e) {
        logger.error("cannot parse issue id " + input);
        return null;
      }
    }

    // non-issue
    try {
      return parseNonIssue(input);
    } catch (ParseException e) {
      logger.error("cannot parse item identity " + input);
    }

    return null;
  }

  private ItemIdentity parseNonIssue(String id) throws ParseException {
    int separatorIndex = id.indexOf('/');
    // Rejects "/5" (no type) and "12/" (nothing after the slash); the latter check also keeps the
    // charAt lookup below inside the string.
    if (separatorIndex == 0) {
      throw new ParseException("empty type id [" + id + "]", 0);
    } else if (separatorIndex == id.length() - 1) {
      throw new ParseException("unexpected end of line [" + id + "]", id.length());
    }

    String typeIdString = id.substring(0, separatorIndex);
    String typeId;
    try {
      // A non-numeric type id, or one the registry cannot resolve, is reported as a ParseException
      // at the slash position.
      typeId = myItemTypeRegistry.getTypeKey(Integer.parseInt(typeIdString));
    } catch (ItemTypeNotFoundException | StorageSubsystemException | NumberFormatException e) {
      throw new ParseException("Cannot determine item type id of " + typeIdString, separatorIndex);
    }

    // search local id
    if (id.charAt(separatorIndex + 1) == '/') {
      // this is a String id
      String sid = id.substring(separatorIndex + 2);
      // "12//" ends here: the double slash marks a string id but nothing follows it.
      if (sid.isEmpty()) {
        throw new ParseException("empty sid [" + id + "]", separatorIndex + 2);
      }
      try {
        return ItemIdentity.stringId(typeId, StructureUtil.decodeURL(sid));
      } catch (IllegalArgumentException e) {
        throw new ParseException(e.getMessage(), separatorIndex + 1);
      }
    } else {
      // For "12/345" this is "345", parsed as the long local id under the type key registered for
      // 12.
      String lid = id.substring(separatorIndex + 1);
      if (lid.isEmpty()) {
        throw new ParseException("empty id [" + id + "]", separatorIndex + 1);
      }
      try {
        return ItemIdentity.longId(typeId, Long.parseLong(lid));
      } catch (NumberFormatException e) {
        throw new ParseException("bad id format [" + id + "]", separatorIndex + 1);
      } catch (IllegalArgumentException e) {
        throw new ParseException(e.getMessage(), separatorIndex + 1);
      }
    }
  }
}
