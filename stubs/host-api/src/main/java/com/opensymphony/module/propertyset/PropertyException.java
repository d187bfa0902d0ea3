/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.module.propertyset;

public class PropertyException extends RuntimeException {
    public PropertyException(String message) {
        super(message);
    }
}
