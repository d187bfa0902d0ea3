/*
 * Creates missing database tables or functions by comparing the names that JDBC metadata reports
 * against the keys of a DDL map. It also exposes those name sets directly. Tables and functions
 * share one path: an ObjectGetter fetches the metadata result set, getExistingObjects reads its
 * name column into a lowercased set, and verifyByExistingObjects runs the DDL list of each key
 * absent from that set.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.jira.structure.util.Util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @noinspection HardCodedStringLiteral
 */
@SuppressWarnings("JDBCResourceOpenedButNotSafelyClosed")
class AbstractSchema {
	private static final Logger logger = LoggerFactory.getLogger(AbstractSchema.class);

	private static final ObjectGetter TABLES = new ObjectGetter() {
		public ResultSet getObjects(DatabaseMetaData metaData) throws SQLException {
			// Null catalog, schema, name pattern and types leave the query unrestricted, so tables
			// from every schema the connection can see are listed.
			return metaData == null ? null : metaData.getTables(null, null, null, null);
		}
	};

	private static final ObjectGetter FUNCTIONS = new ObjectGetter() {
		public ResultSet getObjects(DatabaseMetaData metaData) throws SQLException {
			return metaData == null ? null : metaData.getFunctions(null, null, null);
		}
	};

	private static final String TABLE_NAME = "TABLE_NAME";
	private static final String FUNCTION_NAME = "FUNCTION_NAME";

	protected static void verifyByExistingTables(Connection connection, Map<String, List<String>> ddlMap) throws SQLException {
		verifyByExistingObjects(connection, TABLES, TABLE_NAME, "table", ddlMap);
	}

	protected static void verifyByExistingFunctions(Connection connection, Map<String, List<String>> ddlMap) throws SQLException {
		verifyByExistingObjects(connection, FUNCTIONS, FUNCTION_NAME, "function", ddlMap);
	}

	/**
	 * Keys are lowercased with Locale.US before lookup, so matching ignores case and does not use
	 * locale-specific mappings of letters such as 'I'. DDL runs with error reporting on, so a
	 * failing key throws and stops the loop, and later missing keys are not created.
	 */
	private static void verifyByExistingObjects(Connection connection, ObjectGetter getter, String nameColumn, String objectType, Map<String, List<String>> ddlMap) throws SQLException {
		Set<String> objectNames = getExistingObjects(connection, getter, nameColumn);
		for (String name : ddlMap.keySet()) {
			if (!objectNames.contains(name.toLowerCase(Locale.US))) {
				logger.info("creating " + objectType + " " + name);
				BackendUtil.executeDDL(connection, ddlMap.get(name));
			}
		}
	}


	public static Set<String> getExistingTables(Connection connection) throws SQLException {
		return getExistingObjects(connection, TABLES, TABLE_NAME);
	}

	public static Set<String> getExistingFunctions(Connection connection) throws SQLException {
		return getExistingObjects(connection, FUNCTIONS, FUNCTION_NAME);
	}

	private static Set<String> getExistingObjects(Connection connection, ObjectGetter getter, String nameColumn) throws SQLException {
		DatabaseMetaData data = connection.getMetaData();
		ResultSet objects = getter.getObjects(data);
		// A null result set, as with null metadata, gives an empty set, so verification treats
		// every object as missing and runs all the DDL.
		if (objects == null)
			return Collections.emptySet();
		Set<String> objectNames = new HashSet<String>();
		try {
			while (objects.next()) {
				String name = objects.getString(nameColumn);
				if (name != null) {
					objectNames.add(name.toLowerCase(Locale.US));
				}
			}
		} finally {
			// The result set is closed even if next() or getString throws.
			Util.close(null, objects);
		}
		return objectNames;
	}

	private interface ObjectGetter {
		ResultSet getObjects(DatabaseMetaData metaData) throws SQLException;
	}
}
