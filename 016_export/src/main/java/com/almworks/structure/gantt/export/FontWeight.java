/*
 * Weight variants of a font, each with a display name, Regular or Bold.
 */
package com.almworks.structure.gantt.export;

public enum FontWeight {
    REGULAR("Regular"),
    BOLD("Bold");

    private final String myName;

    FontWeight(String name) {
        myName = name;
    }

    public String getName() {
        return myName;
    }
}
