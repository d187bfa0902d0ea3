/*
 * Collects storage helpers for the structure backend. They cover JAXB conversion of StructureBean
 * to and from XML, a fallback that reads Java-serialized structures through Model2 classes, and
 * JDBC helpers for DDL, parameterized statements, error classification, table drops, checkpoints
 * and table presence. Marshallers and unmarshallers come per thread from one JAXB context built at
 * class load. Write failures surface as DataAccessException; read failures are logged and give
 * null.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.services.jdbc.model2.Model2PermissionRule;
import com.almworks.jira.structure.services.jdbc.model2.Model2PermissionSubject;
import com.almworks.jira.structure.services.jdbc.model2.Model2Structure;
import com.almworks.jira.structure.structure.StructureBean;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.exception.DataAccessException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamClass;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackendUtil {
	private static final Logger logger = LoggerFactory.getLogger(BackendUtil.class);

	private static final JAXBContext STRUCTURE_CONTEXT;
	/**
	 * JAXB marshallers and unmarshallers are not thread-safe, so each thread lazily gets its own
	 * and keeps it until the thread ends or clearUnmarshaller runs.
	 */
	static final ThreadLocal<Marshaller> MARSHALLER = new ThreadLocal<Marshaller>();
	static final ThreadLocal<Unmarshaller> UNMARSHALLER = new ThreadLocal<Unmarshaller>();
	/**
	 * Handed to Util.bytesToObject when reading Java-serialized structures.
	 */
	private static final Map<String, ObjectStreamClass> RENAMED_CLASSES = createRenamedClassesMap();
	// DTDs and external entities are disabled when parsing stored XML
	private static final XMLInputFactory XML_INPUT_FACTORY = createXmlInputFactory();

	static {
		STRUCTURE_CONTEXT = StructureUtil.createJAXBContext(StructureBean.class);
	}

	private static XMLInputFactory createXmlInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory;
	}

	/**
	 * A JAXB failure becomes an unchecked DataAccessException, as does a missing context in
	 * getMarshaller.
	 */
	public static byte[] objectToBytes(Object s) {
		try {
			Marshaller marshaller = getMarshaller();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			marshaller.marshal(s, out);
			return out.toByteArray();
		} catch (JAXBException e) {
			throw new DataAccessException(e);
		}
	}

	public static String objectToString(Object s) {
		try {
			Marshaller marshaller = getMarshaller();
			StringWriter out = new StringWriter();
			marshaller.marshal(s, out);
			return out.toString();
		} catch (JAXBException e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * Picks the format by content: bytes that Util.isSerializedSomething recognizes take the
	 * Model2 path, and all others are parsed as XML. Null input gives null. An XML failure is
	 * logged with at most the first 200 characters and also gives null, so callers cannot tell bad
	 * data from absent data.
	 */
	public static StructureBean bytesToStructure(byte[] bytes) {
		if (bytes == null)
			return null;
		if (Util.isSerializedSomething(bytes))
			return serializedBytesToStructure(bytes);
		try {
			return xmlBytesToStructure(bytes);
		} catch (JAXBException e) {
			String text = new String(bytes, CommonUtil.UTF8);
			logger.warn("failed to deserialize structure " + text.substring(0, Math.min(200, text.length())), e);
			return null;
		}
	}

	private static StructureBean serializedBytesToStructure(byte[] bytes) {
		Model2Structure m2 = Util.bytesToObject(bytes, Model2Structure.class, RENAMED_CLASSES);
		return m2 == null ? null : m2.convert();
	}

	private static StructureBean xmlBytesToStructure(byte[] bytes) throws JAXBException {
		return xmlBytesToObject(bytes, StructureBean.class);
	}

	private static <T> T xmlBytesToObject(byte[] bytes, Class<T> expectedClass) throws JAXBException {
		Unmarshaller unmarshaller = getUnmarshaller();
		Object r;
		try {
			// Reading through XML_INPUT_FACTORY keeps its DTD and entity settings in force. Stream
			// errors are rewrapped as JAXBException, so callers handle one exception type.
			r = unmarshaller.unmarshal(XML_INPUT_FACTORY.createXMLStreamReader(new ByteArrayInputStream(bytes)));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
		// A root of the wrong class is logged and returned as null; a null root passes through,
		// since cast(null) returns null.
		if (r != null && !expectedClass.isInstance(r)) {
			logger.warn("unmarshaller got " + r.getClass() + " instead of " + expectedClass);
			return null;
		}
		return expectedClass.cast(r);
	}

	/**
	 * Same steps as xmlBytesToObject, but it reads from a string and returns null for a null
	 * string before creating any unmarshaller.
	 */
	public static <T> T xmlStringToObject(String string, Class<T> expectedClass) throws JAXBException {
		if(string == null) {
			return null;
		}
		Unmarshaller unmarshaller = getUnmarshaller();
		Object r;
		try {
			r = unmarshaller.unmarshal(XML_INPUT_FACTORY.createXMLStreamReader(new StringReader(string)));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
		if (r != null && !expectedClass.isInstance(r)) {
			logger.warn("unmarshaller got " + r.getClass() + " instead of " + expectedClass);
			return null;
		}
		return expectedClass.cast(r);
	}

	private static Marshaller getMarshaller() throws JAXBException {
		if (STRUCTURE_CONTEXT == null)
			throw new DataAccessException("structure JAXB context is not initialized");
		Marshaller marshaller = MARSHALLER.get();
		if (marshaller == null) {
			marshaller = STRUCTURE_CONTEXT.createMarshaller();
			MARSHALLER.set(marshaller);
		}
		return marshaller;
	}

	private static Unmarshaller getUnmarshaller() throws JAXBException {
		if (STRUCTURE_CONTEXT == null)
			throw new DataAccessException("structure JAXB context is not initialized");
		Unmarshaller unmarshaller = UNMARSHALLER.get();
		if (unmarshaller == null) {
			unmarshaller = STRUCTURE_CONTEXT.createUnmarshaller();
			UNMARSHALLER.set(unmarshaller);
		}
		return unmarshaller;
	}

	/**
	 * Drops only the calling thread's cached unmarshaller; the next getUnmarshaller on that thread
	 * builds a fresh one. Cached marshallers stay.
	 */
	public static void clearUnmarshaller() {
		UNMARSHALLER.remove();
	}

	@SuppressWarnings({"deprecation", "JDBCResourceOpenedButNotSafelyClosed"})
	public static Map<String, ObjectStreamClass> createRenamedClassesMap() {
		HashMap<String, ObjectStreamClass> map = new HashMap<String, ObjectStreamClass>();
		map.put("com.almworks.jira.structure.api.model2.Structure", ObjectStreamClass.lookup(Model2Structure.class));

		map.put("com.almworks.jira.structure.api.model2.permissions.PermissionRule", ObjectStreamClass.lookup(Model2PermissionRule.class));
		map.put("[Lcom.almworks.jira.structure.api.model2.permissions.PermissionRule;", ObjectStreamClass.lookup(Model2PermissionRule[].class));
		map.put("com.almworks.jira.structure.api.model2.permissions.PermissionRule$SetLevel", ObjectStreamClass.lookup(Model2PermissionRule.SetLevel.class));
		map.put("com.almworks.jira.structure.api.model2.permissions.PermissionRule$ApplyStructure", ObjectStreamClass.lookup(Model2PermissionRule.ApplyStructure.class));

		map.put("com.almworks.jira.structure.api.model2.permissions.PermissionSubject$Anyone", ObjectStreamClass.lookup(Model2PermissionSubject.Anyone.class));
		map.put("com.almworks.jira.structure.api.model2.permissions.PermissionSubject$JiraUser", ObjectStreamClass.lookup(Model2PermissionSubject.JiraUser.class));
		map.put("com.almworks.jira.structure.api.model2.permissions.PermissionSubject$JiraGroup", ObjectStreamClass.lookup(Model2PermissionSubject.JiraGroup.class));
		map.put("com.almworks.jira.structure.api.model2.permissions.PermissionSubject$ProjectRole", ObjectStreamClass.lookup(Model2PermissionSubject.ProjectRole.class));

		map.put("com.almworks.jira.structure.api.model2.permissions.StructurePermissionLevel", ObjectStreamClass.lookup(PermissionLevel.class));
		return Collections.synchronizedMap(Collections.unmodifiableMap(map));
	}


	static void executeDDL(Connection connection, List<String> ddl) throws SQLException {
		executeDDL(connection, ddl, true);
	}

	/**
	 * Runs every statement even after failures, counting them and keeping the last. With
	 * reportError, each failure is logged. A single failure is rethrown as is; several give a
	 * summary, e.g. two of three failing throws "2 SQL exceptions ..." with the last as cause.
	 * Without reportError nothing is logged or thrown.
	 */
	static void executeDDL(Connection connection, List<String> ddl, boolean reportError) throws SQLException {
		int errorCount = 0;
		SQLException lastException = null;
		for (String sql : ddl) {
			try {
				executeSQL(connection, sql);
			} catch (SQLException e) {
				if (reportError)
					logger.error("STRUCTURE DATABASE PROBLEM: cannot execute [" + sql + "]", e);
				lastException = e;
				errorCount++;
			}
		}
		if (reportError) {
			if (errorCount > 0)
				if (errorCount == 1 && lastException != null)
					throw lastException;
				else
					throw new SQLException(errorCount + " SQL exceptions when processing a bunch of DDLs, last one: " + lastException, lastException);
		}
	}

	static void executeSQL(Connection connection, String sql, Object... params) throws SQLException {
		// A null or empty parameter array uses a plain Statement; otherwise the SQL needs one '?'
		// per parameter, bound by setParameters.
		if (params == null || params.length == 0) {
			Statement st = connection.createStatement();
			try {
				st.execute(sql);
			} finally {
				Util.close(st, null);
			}
		} else {
			PreparedStatement st = connection.prepareStatement(sql);
			try {
				setParameters(st, Arrays.asList(params));
				st.execute();
			} finally {
				Util.close(st, null);
			}
		}
	}

	@SuppressWarnings("OverlyLongMethod")
	public static void setParameters(PreparedStatement st, List<?> params) throws SQLException {
		int i = 1;
		for (Object p : params) {
			if (p instanceof Integer) {
				st.setInt(i++, (Integer) p);
			} else if (p instanceof Long) {
				st.setLong(i++, (Long) p);
			} else if (p instanceof String) {
				st.setString(i++, (String) p);
			} else if (p instanceof Short) {
				st.setShort(i++, (Short) p);
			} else {
				throw new SQLException(String.format("Unsupported parameter type: %s (%s)", p, p == null ? "null" : p.getClass().getSimpleName()));
			}
		}
	}

	static boolean isConstraintViolationException(SQLException e) {
		// SQLState class '23' is the standard integrity constraint violation class; error code
		// 20000 is accepted too.
		return e != null && (e.getErrorCode() == 20000 || e.getSQLState() != null && e.getSQLState().startsWith("23"));
	}

	static boolean isStatementCancelledException(SQLException e) {
		// XCL52: the statement was cancelled or timed out
		return e != null && "XCL52".equals(e.getSQLState());
	}

	/**
	 * The name goes into the SQL unquoted, so it must be a valid identifier. The drop is
	 * committed; any SQLException is logged and swallowed, so callers get no failure signal.
	 */
	static void dropTable(Connection connection, String name) {
		Statement st = null;
		try {
			st = connection.createStatement();
			st.executeUpdate("DROP TABLE " + name);
			connection.commit();
			logger.info("dropped table " + name);
		} catch (SQLException e) {
			logger.warn("error dropping structure table " + name, e);
		} finally {
			Util.close(st, null);
		}
	}

	/**
	 * Runs Derby's checkpoint system procedure and commits; unlike dropTable, errors propagate,
	 * and the statement is closed either way.
	 */
	static void checkpoint(Connection con) throws SQLException {
		CallableStatement call = null;
		try {
			call = con.prepareCall("call SYSCS_UTIL.SYSCS_CHECKPOINT_DATABASE()");
			call.execute();
			con.commit();
		} finally {
			Util.close(call, null);
		}
	}

	/**
	 * Tri-state: true or false from a case-insensitive match against metadata, or null when the
	 * lookup throws.
	 */
	static Boolean isTablePresent(Connection connection, String tableName) {
		try {
			Set<String> tables = AbstractSchema.getExistingTables(connection);
			return tables.contains(tableName.toLowerCase(Locale.US));
		} catch (SQLException e) {
			return null;
		}
	}
}
