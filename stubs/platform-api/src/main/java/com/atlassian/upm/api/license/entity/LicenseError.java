/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, ROLE_UNDEFINED, VERSION_MISMATCH;
}
