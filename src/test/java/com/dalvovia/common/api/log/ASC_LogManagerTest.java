/*
 * Tests ASC_LogManager in two modes: once Log4j is configured from a builder or from Properties,
 * messages reach a log file, and when the constructor is given two PrintStreams, DEBUG, INFO and
 * WARN go to the first and ERROR and FATAL to the second as "[LEVEL] message". Further tests cover
 * request start and end lines, audit event templates filled from arrays or maps, and blocking of a
 * repeated exception. The Log4j context and the audit events set through setAuditEvents are
 * static, so each test that needs them sets them itself first. configure and read are shared with
 * ASC_Log4JPrintStreamTest.
 */
package com.dalvovia.common.api.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.junit.Test;

public class ASC_LogManagerTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * JUnit builds a new instance for each test method, so the buffers start empty in every test.
	 */
	private final ASC_LogManager streams = new ASC_LogManager(new PrintStream(out, true), new PrintStream(err, true));

	/**
	 * Stops the started LoggerContext, so that the next initialize configures a fresh one, and
	 * configures Log4j from a builder with a File appender at debug; returns the log file.
	 */
	static File configure() throws Exception {
		File log = File.createTempFile("asc", ".log");
		LogManager.shutdown();
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.add(builder.newAppender("File", "File").addAttribute("fileName", log.getPath())
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", "%p %c - %m%n")));
		builder.add(builder.newRootLogger(Level.DEBUG).add(builder.newAppenderRef("File")));
		ASC_LogManager.initialize(builder);
		return log;
	}

	static String read(File log) throws Exception {
		// Uses the platform default charset, which matches what the file appender wrote for these
		// ASCII lines.
		return new String(Files.readAllBytes(log.toPath()));
	}

	@Test
	public void levelsReachTheLoggerConfiguredFromABuilder() throws Exception {
		File log = configure();
		ASC_LogManager manager = new ASC_LogManager("levels");
		manager.logDebug("d");
		manager.logInfo("i");
		manager.logWarning("w");
		manager.logError("e");
		manager.logFatal("f");
		manager.logError("with cause", new IllegalStateException("boom"));
		String text = read(log);
		// startsWith is used because the stack frames of the exception follow its first line.
		assertTrue(text, text.startsWith("DEBUG levels - d\nINFO levels - i\nWARN levels - w\nERROR levels - e\nFATAL levels - f\n"
				+ "ERROR levels - with cause\njava.lang.IllegalStateException: boom\n"));
	}

	@Test
	public void initializeFromPropertiesPutsItsConfigurationInForce() throws Exception {
		File log = File.createTempFile("asc", ".log");
		LogManager.shutdown();
		Properties props = new Properties();
		// Keys follow the Log4j 2 properties format: "f" only groups the appender keys, and the
		// ref on the root logger must match the name "F".
		props.setProperty("appender.f.type", "File");
		props.setProperty("appender.f.name", "F");
		props.setProperty("appender.f.fileName", log.getPath());
		props.setProperty("appender.f.layout.type", "PatternLayout");
		props.setProperty("appender.f.layout.pattern", "<%p> %m%n");
		props.setProperty("rootLogger.level", "debug");
		props.setProperty("rootLogger.appenderRef.f.ref", "F");
		ASC_LogManager.initialize(props);
		ASC_LogManager manager = new ASC_LogManager("x.y");
		manager.logInfo("info line");
		manager.logDebug("debug line");
		// Both lines must appear, so the debug root level from the properties is in force, not a
		// default level.
		assertEquals("<INFO> info line\n<DEBUG> debug line\n", read(log));
	}

	@Test
	public void withoutALoggerLevelsGoToTheGivenStreams() {
		streams.logDebug("d");
		streams.logInfo("i");
		streams.logWarning("w");
		streams.logError("e");
		streams.logFatal("f");
		streams.logError("with cause", new IllegalStateException("boom"));
		// out holds only the three lower levels, and everything from ERROR up is expected in err.
		assertEquals("[DEBUG] d\n[INFO] i\n[WARN] w\n", out.toString());
		assertTrue(err.toString(), err.toString().startsWith("[ERROR] e\n[FATAL] f\n[ERROR] with cause\njava.lang.IllegalStateException: boom\n"));
	}

	@Test
	public void serviceRequestLines() {
		// The marker holds the current thread id, not a process id.
		String pid = "[PID: " + Thread.currentThread().getId() + "]";
		streams.logServiceRequestStart("r1", "10.0.0.1", new Object());
		streams.logServiceRequestEnd("r1");
		streams.logServiceRequestStart("r2", null, null);
		// A non-null third argument gives the TLS line and null gives the HTTP/HTTPS line; with a
		// null address no client IP line is expected.
		assertEquals("[INFO] ### REQUEST RECEIVED (r1) " + pid + " ###\n[DEBUG] Request received over TLS Client Authentication\n"
				+ "[INFO] Client IP address: 10.0.0.1\n[INFO] Response sent\n[INFO] ### FINISHED REQUEST (r1) " + pid + " ###\n"
				+ "[INFO] ### REQUEST RECEIVED (r2) " + pid + " ###\n[DEBUG] Request received over HTTP/HTTPS\n", out.toString());
	}

	private static Map<String, String> event(String message, String level) {
		Map<String, String> event = new HashMap<String, String>();
		event.put("message", message);
		event.put("level", level);
		return event;
	}

	@Test
	public void auditEventsAreFilledAndLogged() {
		Map<String, Map<String, String>> events = new HashMap<String, Map<String, String>>();
		// Templates use "[argument]" filled in order from an array, "%name%" filled from a map,
		// and "[failure_description]" filled from an exception's message.
		events.put("LOGIN", event("user [argument] from [argument]", "INFO"));
		events.put("SIGN", event("key %key% for %user% failed", "ERROR"));
		events.put("FAIL", event("[argument]: [failure_description]", "INFO"));
		ASC_LogManager.setAuditEvents(events);

		// "$" and a backslash in an argument are expected to appear literally, not be read as
		// replacement syntax.
		streams.logAuditEvent("LOGIN", new String[] { "a$1\\b", "host" });
		assertEquals("[INFO] LOGIN - user a$1\\b from host\n", out.toString());

		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("key", "k1");
		arguments.put("user", null);
		// A null map value becomes an empty string, leaving two spaces, and the filled message is
		// also returned.
		assertEquals("key k1 for  failed", streams.logAuditEvent("SIGN", arguments));
		streams.logAuditEvent("FAIL", new RuntimeException("no disk"), new String[] { "write" });
		// An exception with no message leaves the failure description empty, giving "read: ".
		streams.logAuditEvent("FAIL", new RuntimeException(), new String[] { "read" });
		// An unknown id is both returned and logged at ERROR as "Unknown audit event: NONE".
		assertEquals("Unknown audit event: NONE", streams.logAuditEvent("NONE", Collections.<String, String>emptyMap()));
		assertTrue(err.toString(), err.toString().startsWith("[ERROR] SIGN - key k1 for  failed\n[ERROR] FAIL - write: no disk\n"
				+ "java.lang.RuntimeException: no disk\n"));
		assertTrue(err.toString(), err.toString().contains("[ERROR] FAIL - read: \njava.lang.RuntimeException\n"));
		assertTrue(err.toString(), err.toString().endsWith("[ERROR] Unknown audit event: NONE\n"));
	}

	@Test
	public void repeatedExceptionIsBlockedUntilAGap() {
		Exception e = new Exception();
		long t = 0;
		// the very first run lets eleven calls through
		for (int i = 0; i < 11; i++) {
			assertFalse("call " + i, streams.isBlocked("m", e, new Date(t += 10)));
		}
		// The twelfth call, again 10 ms later, is blocked.
		assertTrue(streams.isBlocked("m", e, new Date(t += 10)));
		// A gap of 1000 ms is not enough to release the block.
		assertTrue(streams.isBlocked("m", e, new Date(t += 1000)));
		// A gap of 1001 ms is enough, so the block is lifted.
		assertFalse(streams.isBlocked("m", e, new Date(t += 1001)));
		// A different name has its own count and is let through.
		assertFalse(streams.isBlocked("other", e, new Date(t += 10)));
		assertFalse(streams.isBlocked("other", new Exception(), new Date(t += 10)));
	}

	@Test
	public void logExceptionBlocksTheFloodedStackTrace() {
		for (int i = 0; i < 12; i++) {
			// A fresh exception with the same text is built on each call, yet calls are still
			// counted as repeats, so matching is not by instance.
			streams.logException("failed", new IllegalStateException("boom"));
		}
		String text = err.toString();
		assertTrue(text, text.endsWith("\n[ERROR] failed (too frequent exception, stack trace blocked)\n"));
		// split with limit -1 keeps trailing parts, so parts minus one counts the 11 printed
		// traces; the twelfth call only logs the blocked note.
		assertEquals(11, text.split("IllegalStateException: boom", -1).length - 1);
	}
}
