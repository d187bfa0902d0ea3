/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.beehive;

public interface ClusterLock extends java.util.concurrent.locks.Lock {
}
