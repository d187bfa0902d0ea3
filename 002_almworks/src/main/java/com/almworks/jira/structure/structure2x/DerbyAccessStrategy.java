/*
 * Chooses how Derby connections are opened for a JDBC URL. `getStrategy` creates a `Direct`
 * strategy that holds its own `EmbeddedDriver` instance, unless driver-manager use is forced or
 * `Direct` cannot be built. In either of those cases it falls back to `ViaDriverManager`, which
 * goes through `java.sql.DriverManager`.
 */
package com.almworks.jira.structure.structure2x;

import com.atlassian.jira.util.NotNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DerbyAccessStrategy {
  private static final Logger logger = LoggerFactory.getLogger(DerbyAccessStrategy.class);

  public abstract Connection getConnection(String connectionURL) throws SQLException;

  @NotNull
  public static DerbyAccessStrategy getStrategy(boolean forceDriverManager) {
    if (!forceDriverManager) {
      try {
        return new Direct();
      } catch (ThreadDeath d) {
        throw d;
      } catch (Throwable t) {
        logger.warn("failed to create direct Derby access strategy, falling back");
      }
    }
    return new ViaDriverManager();
  }

  public static final class ViaDriverManager extends DerbyAccessStrategy {
    public Connection getConnection(String connectionURL) throws SQLException {
      return DriverManager.getConnection(connectionURL);
    }
  }


  public static final class Direct extends DerbyAccessStrategy {
    private final EmbeddedDriver myDerby;

    /**
     * Reading the driver version here makes driver problems surface in the constructor, where
     * `getStrategy` catches them.
     */
    public Direct() throws Throwable {
      myDerby = new EmbeddedDriver();
      int majorVersion = myDerby.getMajorVersion();
      int minorVersion = myDerby.getMinorVersion();
      logger.info("Structure's Derby driver loaded directly, version " + majorVersion + "."
      + minorVersion);
    }

    public Connection getConnection(String connectionURL) throws SQLException {
      // Calls the driver directly with no extra connection properties; under the JDBC `Driver`
      // contract, `connect` returns null rather than throwing for a URL the driver does not
      // accept.
      return myDerby.connect(connectionURL, new Properties());
    }
  }
}
