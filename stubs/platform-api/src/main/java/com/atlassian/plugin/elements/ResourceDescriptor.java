/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.elements;

/** A resource of a module: its type (e.g. velocity), name and location. */
public class ResourceDescriptor {
    private final String myType;
    private final String myName;
    private final String myLocation;

    public ResourceDescriptor(String type, String name, String location) {
        myType = type;
        myName = name;
        myLocation = location;
    }

    public String getType() { return myType; }
    public String getName() { return myName; }
    public String getLocation() { return myLocation; }
}
