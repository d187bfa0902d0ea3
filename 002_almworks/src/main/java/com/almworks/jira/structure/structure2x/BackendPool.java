/*
 * Pools JDBCStructureBackend wrappers by filling in ConnectionPool2's hooks. Each new connection
 * comes from the setup's Derby access strategy for the configured URL, and the pool's dispose,
 * speed-up and cleanup events map onto the backend's own methods. The pool keeps one initial
 * connection and trims idle extras after a 600000 ms (ten minute) overallocation timeout.
 */
package com.almworks.jira.structure.structure2x;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

class BackendPool extends ConnectionPool2<JDBCStructureBackend, Connection, SQLException> {
	private final String myConnectionURL;
	private final int myInitialConnections;
	private final long myOverallocationTimeout;
	private final DatabaseSetup mySetup;

	public BackendPool(DatabaseSetup setup) {
		myConnectionURL = setup.get("structure.db.URL");
		myInitialConnections = 1;
		myOverallocationTimeout = 600000L;
		mySetup = setup;
	}

	@NotNull
	@Override
	protected JDBCStructureBackend doCreate(Connection connection) {
		return new JDBCStructureBackend(connection);
	}

	@Override
	protected void doDispose(JDBCStructureBackend db) {
		db.dispose();
	}

	@Override
	protected void doSpeedUp(JDBCStructureBackend db) {
		db.speedUp();
	}

	@Override
	protected void doCleanup(JDBCStructureBackend db) {
		db.cleanUp();
	}

	@Override
	protected Connection createUnderlyingResource() throws SQLException {
		Connection r = mySetup.getDerbyAccessStrategy().getConnection(myConnectionURL);
		// With auto-commit off, work on these connections takes effect only after an explicit
		// commit, and open cursors close at each commit.
		r.setAutoCommit(false);
		r.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
		return r;
	}

	@Override
	protected int getInitialConnections() {
		return myInitialConnections;
	}

	@Override
	protected long getOverallocationTimeout() {
		return myOverallocationTimeout;
	}
}
