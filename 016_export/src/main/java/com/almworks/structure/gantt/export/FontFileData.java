/*
 * Pairs a font's resource file base name with its file extension, as returned for used fonts.
 */
package com.almworks.structure.gantt.export;

public class FontFileData {
    private final String myName;
    private final String myExt;

    public FontFileData(String name, String ext) {
        myName = name;
        myExt = ext;
    }

    public String getExt() {
        return myExt;
    }

    public String getName() {
        return myName;
    }
}
