/*
 * Adapts an Option object from either Fugue package (com.atlassian.fugue or io.atlassian.fugue) to
 * one small interface, so the accessors can unwrap a reflective call's result without knowing
 * which package the platform uses. from picks the wrapper by instanceof, and each wrapper forwards
 * getOrNull and getOrElse to the wrapped Option unchanged.
 */
package com.almworks.structure.commons.compatibility;

class OptionBridge {
  private OptionBridge() {
  }

  static Option from(Object option) {
    if (option instanceof com.atlassian.fugue.Option) return new Fugue2Option((com.atlassian.fugue.Option) option);
    if (option instanceof io.atlassian.fugue.Option) return new Fugue4Option((io.atlassian.fugue.Option) option);
    // Any other result type is a contract break for the calling accessor, reported with the actual
    // class name.
    throw new IllegalArgumentException("Can't wrap " + option.getClass().getName() + " object; com.atlassian.fugue.Option or io.atlassian.fugue.Option is expected");
  }

  interface Option {
    Object getOrNull();
    Object getOrElse(Object other);
  }

  static class Fugue2Option implements Option {
    private final com.atlassian.fugue.Option myOption;

    Fugue2Option(com.atlassian.fugue.Option option) {
      myOption = option;
    }

    @Override
    public Object getOrNull() {
      return myOption.getOrNull();
    }

    @Override
    public Object getOrElse(Object other) {
      return myOption.getOrElse(other);
    }
  }

  static class Fugue4Option implements Option {
    private final io.atlassian.fugue.Option myOption;

    Fugue4Option(io.atlassian.fugue.Option option) {
      myOption = option;
    }

    @Override
    public Object getOrNull() {
      return myOption.getOrNull();
    }

    @Override
    public Object getOrElse(Object other) {
      return myOption.getOrElse(other);
    }
  }
}
