/* Stand-in for the issue-tracker host's velocity manager (no registry serves it): the type the project names. */
package com.atlassian.velocity;

public interface VelocityManager {
}
