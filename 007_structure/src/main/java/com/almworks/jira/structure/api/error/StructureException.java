package com.almworks.jira.structure.api.error;

import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The checked exception of the Structure API: an error code, the object it concerns (structure, view, row,
 * item or issue), and an optional message, plain or localized (an i18n key with arguments).
 */
public class StructureException extends Exception {
  @NotNull
  private final StructureError myError;
  @Nullable
  private final Long myStructure;
  @Nullable
  private final Long myView;
  @Nullable
  private final Long myRow;
  @Nullable
  private final ItemIdentity myItem;
  @Nullable
  private final String myMessage;
  @Nullable
  private final String myMessageKey;
  @Nullable
  private final Object[] myMessageArguments;

  /**
   * A null error becomes GENERIC_ERROR in the main constructor, so getError is never null.
   */
  public StructureException(@Nullable StructureError error) {
    this(error, null, null, null, null, null, null, null, null);
  }

  public StructureException(@Nullable StructureError error, @Nullable String message) {
    this(error, null, null, null, null, message, null, null, null);
  }

  public StructureException(@Nullable StructureError error, @Nullable Long structure) {
    this(error, structure, null, null, null, null, null, null, null);
  }

  public StructureException(@Nullable StructureError error, @Nullable Long structure, @Nullable String message) {
    this(error, structure, null, null, null, message, null, null, null);
  }

  /**
   * The cause's message becomes the plain message, so getMessage begins with it.
   */
  public StructureException(@Nullable StructureError error, @Nullable Throwable cause) {
    this(error, null, null, null, null, cause == null ? null : cause.getMessage(), null, null, cause);
  }

  public StructureException(@Nullable StructureError error, @Nullable String message, @Nullable Throwable cause) {
    this(error, null, null, null, null, message, null, null, cause);
  }

  public StructureException(@Nullable StructureError error, @Nullable Long structure, @Nullable Long view,
    @Nullable Long row, @Nullable ItemIdentity item, @Nullable String message, @Nullable String messageKey,
    @Nullable Object[] messageArguments, @Nullable Throwable cause)
  {
    // The cause goes to the superclass, so getCause and printed stack traces include it.
    super(cause);
    myError = error == null ? StructureErrors.GENERIC_ERROR : error;
    myStructure = structure;
    myView = view;
    myRow = row;
    myItem = item;
    myMessage = message;
    myMessageKey = messageKey;
    // The array is kept as given, not copied.
    myMessageArguments = messageArguments;
  }

  @NotNull
  public StructureError getError() {
    return myError;
  }

  /**
   * @return structure ID, or 0 if the error does not concern a structure
   */
  public long getStructure() {
    return myStructure == null ? 0 : myStructure;
  }

  public long getView() {
    return myView == null ? 0 : myView;
  }

  public long getRow() {
    return myRow == null ? 0 : myRow;
  }

  @Nullable
  public ItemIdentity getItem() {
    return myItem;
  }

  /**
   * @return the item's ID if the item is an issue, otherwise 0
   */
  public long getIssue() {
    // Only items of the issue type with a long id count; any other item, or none, gives 0.
    return myItem != null && myItem.isLongId() && myItem.getItemType().equals("com.almworks.jira.structure:type-issue") ? myItem.getLongId() : 0;
  }

  @Nullable
  public String getMessageKey() {
    return myMessageKey;
  }

  @Nullable
  public Object[] getMessageArguments() {
    return myMessageArguments;
  }

  /**
   * @return the message that was given with the error (the i18n key if the message is localized), or an empty string
   */
  @NotNull
  public String getProblemDetails() {
    if (myMessage != null) return myMessage;
    // Resolved with Locale.ROOT and no user, so the details do not depend on who is logged in.
    if (myMessageKey != null) return StructureUtil.getText(Locale.ROOT, null, myMessageKey, myMessageArguments == null ? new Object[0] : myMessageArguments);
    return "";
  }

  /** The message as a text to show to a user: the localized message if there is one, else the plain message. */
  @NotNull
  public com.almworks.jira.structure.api.util.I18nText asI18nText() {
    if (myMessageKey != null) return new com.almworks.jira.structure.api.util.I18nText(myMessageKey, myMessageArguments);
    // Without a key, the text is the full getMessage, including the error name and code.
    return new com.almworks.jira.structure.api.util.I18nText(getMessage());
  }

  @Override
  public String getMessage() {
    // With details "Bad JQL", error INVALID_JQL and structure 5, this gives "Bad JQL: structure
    // INVALID_JQL (code:2001 structure:5)".
    StringBuilder b = new StringBuilder();
    String details = getProblemDetails();
    if (!details.isEmpty()) b.append(details).append(": ");
    b.append("structure ").append(myError.name()).append(" (code:").append(myError.getCode());
    // Ids of 0 or less are left out, matching the 0 returned by getStructure, getView and getRow.
    if (myStructure != null && myStructure > 0) b.append(" structure:").append(myStructure);
    if (myView != null && myView > 0) b.append(" view:").append(myView);
    if (myRow != null && myRow > 0) b.append(" row:").append(myRow);
    if (myItem != null) b.append(" item:").append(myItem);
    b.append(')');
    return b.toString();
  }

  /**
   * @return the message in the current user's locale, if a localized message was given; otherwise {@link #getMessage()}
   */
  @Override
  public String getLocalizedMessage() {
    // Falls back to the plain message, so a caller always gets some text.
    if (myMessageKey == null) return getMessage();
    return StructureUtil.getTextInCurrentUserLocale(myMessageKey, myMessageArguments == null ? new Object[0] : myMessageArguments);
  }

  public String getLocalizedMessage(@Nullable ApplicationUser user) {
    if (myMessageKey == null) return getMessage();
    // Uses the given user's locale rather than the current user's; a null user is passed on as is.
    return StructureUtil.getText(null, user, myMessageKey, myMessageArguments == null ? new Object[0] : myMessageArguments);
  }

  /**
   * Collects what an exception concerns; a with... method creates the exception.
   */
  public static class Builder {
    private final StructureError myError;
    private Long myStructure;
    private Long myView;
    private Long myRow;
    private ItemIdentity myItem;
    private Throwable myCause;

    /**
     * A null error is accepted; the built exception turns it into GENERIC_ERROR.
     */
    public Builder(@Nullable StructureError error) {
      myError = error;
    }

    public Builder forStructure(@Nullable Long structureId) {
      myStructure = structureId;
      return this;
    }

    public Builder forView(@Nullable Long viewId) {
      myView = viewId;
      return this;
    }

    public Builder forRow(@Nullable Long rowId) {
      myRow = rowId;
      return this;
    }

    public Builder forItem(@Nullable ItemIdentity itemId) {
      myItem = itemId;
      return this;
    }

    public Builder forIssue(@Nullable Long issueId) {
      // Sets the same field as forItem, so whichever of the two is called last wins.
      myItem = issueId == null ? null : ItemIdentity.longId("com.almworks.jira.structure:type-issue", issueId);
      return this;
    }

    public Builder causedBy(@Nullable Throwable cause) {
      myCause = cause;
      return this;
    }

    /**
     * The object ids and cause collected so far go into the exception. The builder is left
     * unchanged, so it can build more than one exception.
     */
    public StructureException withMessage(@Nullable String message) {
      return new StructureException(myError, myStructure, myView, myRow, myItem, message, null, null, myCause);
    }

    public StructureException withLocalizedMessage(@NotNull String i18nKey, Object... arguments) {
      return new StructureException(myError, myStructure, myView, myRow, myItem, null, i18nKey, arguments, myCause);
    }

    /**
     * Unpacks the text into its key and arguments; the plain message is left null.
     */
    public StructureException withLocalizedMessage(@NotNull I18nText text) {
      return withLocalizedMessage(text.getI18nKey(), text.getArguments());
    }

    public StructureException withoutMessage() {
      return new StructureException(myError, myStructure, myView, myRow, myItem, null, null, null, myCause);
    }
  }
}
