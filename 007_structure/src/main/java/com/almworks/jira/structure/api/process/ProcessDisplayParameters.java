package com.almworks.jira.structure.api.process;

import com.almworks.jira.structure.api.util.I18nText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a process is shown to the user: its name and the buttons (links) offered on its page.
 * A plain bean, so that it can be stored as JSON.
 */
public class ProcessDisplayParameters {
  private I18nText myName;
  private List<Button> myButtons = new ArrayList<>();

  public ProcessDisplayParameters() {
  }

  @Nullable
  public I18nText getName() {
    return myName;
  }

  public void setName(@Nullable I18nText name) {
    myName = name;
  }

  @NotNull
  public List<Button> getButtons() {
    // Returns the held list itself, not a copy; changes made through it change these parameters.
    return myButtons;
  }

  public void setButtons(@Nullable List<Button> buttons) {
    // Copies the given list, so the caller's later changes do not reach these parameters; null
    // becomes an empty list.
    myButtons = buttons == null ? new ArrayList<>() : new ArrayList<>(buttons);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ProcessDisplayParameters that = (ProcessDisplayParameters) o;
    // Button order matters for equality, since List.equals compares element by element.
    return Objects.equals(myName, that.myName) && Objects.equals(myButtons, that.myButtons);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myName, myButtons);
  }

  @Override
  public String toString() {
    return "ProcessDisplayParameters{name=" + myName + ", buttons=" + myButtons + '}';
  }

  /**
   * A link shown on the process page, with its text.
   */
  public static class Button {
    private String myUrl;
    private I18nText myText;

    public Button() {
    }

    public Button(String url, I18nText text) {
      myUrl = url;
      myText = text;
    }

    public String getUrl() {
      return myUrl;
    }

    public void setUrl(String url) {
      myUrl = url;
    }

    public I18nText getText() {
      return myText;
    }

    public void setText(I18nText text) {
      myText = text;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Button that = (Button) o;
      return Objects.equals(myUrl, that.myUrl) && Objects.equals(myText, that.myText);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myUrl, myText);
    }

    @Override
    public String toString() {
      return myText + " -> " + myUrl;
    }
  }

  public static class Builder {
    private I18nText myName;
    private final List<Button> myButtons = new ArrayList<>();

    public Builder() {
    }

    /**
     * Starts from a copy of the given parameters (none if null).
     */
    public Builder(@Nullable ProcessDisplayParameters parameters) {
      if (parameters != null) {
        // The name object is shared. The buttons go into the builder's own list, but the Button
        // objects themselves are shared.
        myName = parameters.getName();
        myButtons.addAll(parameters.getButtons());
      }
    }

    public Builder withProcessName(String i18nKey, Object... arguments) {
      myName = new I18nText(i18nKey, arguments);
      return this;
    }

    /**
     * Buttons are kept in the order they are added.
     */
    public Builder addButton(String url, String i18nKey, Object... arguments) {
      myButtons.add(new Button(url, new I18nText(i18nKey, arguments)));
      return this;
    }

    public ProcessDisplayParameters build() {
      ProcessDisplayParameters parameters = new ProcessDisplayParameters();
      parameters.setName(myName);
      // setButtons copies the list, so the builder can keep adding buttons without changing
      // parameters already built.
      parameters.setButtons(Collections.unmodifiableList(myButtons));
      return parameters;
    }
  }
}
