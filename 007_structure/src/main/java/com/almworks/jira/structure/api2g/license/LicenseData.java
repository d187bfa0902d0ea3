package com.almworks.jira.structure.api2g.license;

/**
 * The licence that an app support record refers to. Its members are added as callers come to need them.
 */
public interface LicenseData {
}
