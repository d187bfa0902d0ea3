/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package webwork.action;

/** An action of the host's web framework. */
public interface Action {
}
