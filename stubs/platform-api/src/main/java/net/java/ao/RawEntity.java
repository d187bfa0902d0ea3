/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao;

public interface RawEntity<T> {
    void save();
    EntityManager getEntityManager();
}
