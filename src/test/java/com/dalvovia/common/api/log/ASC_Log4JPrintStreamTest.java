/*
 * Checks that ASC_Log4JPrintStream turns printed lines into INFO events of a Log4j logger named by
 * its prefix, with objects and null printed as their text. The first test reuses
 * ASC_LogManagerTest.configure to send the root logger to a temporary file. The second runs main
 * and restores System.out and System.err in finally, so later tests keep the console even if main
 * reassigns them.
 */
package com.dalvovia.common.api.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.logging.log4j.LogManager;
import org.junit.Test;

public class ASC_Log4JPrintStreamTest {

	@Test
	public void printlnReachesTheLogAtInfo() throws Exception {
		File log = ASC_LogManagerTest.configure();
		// The wrapped ByteArrayOutputStream is only a target for the constructor; the assertion
		// reads the log file, with the pattern "%p %c - %m%n" giving "INFO stream.prefix - text".
		ASC_Log4JPrintStream stream = new ASC_Log4JPrintStream(new ByteArrayOutputStream(), "stream.prefix");
		stream.println("text");
		stream.println((Object) Integer.valueOf(7));
		// A null object is expected to reach the log as the word "null".
		stream.println((Object) null);
		assertEquals("INFO stream.prefix - text\nINFO stream.prefix - 7\nINFO stream.prefix - null\n", ASC_LogManagerTest.read(log));
	}

	@Test
	public void mainWritesItsLinesIntoTheFileThatLogPropertiesNames() throws Exception {
		// Shutting down drops the context that earlier tests configured so the run can configure
		// its own, and deleting the file means that the contains checks only see lines from this
		// run.
		LogManager.shutdown();
		File log = new File("logs/asc.log");
		log.delete();
		PrintStream out = System.out, err = System.err;
		try {
			ASC_Log4JPrintStream.main(new String[0]);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String text = ASC_LogManagerTest.read(log);
		assertTrue(text, text.contains(" INFO com.dalvovia.adss.gateway.service - Now this will be write in the File\n"));
		assertTrue(text, text.contains(" INFO com.dalvovia.adss.gateway.service - Exception Occur...\n"));
		assertTrue(text, text.contains(" INFO com.dalvovia.adss.gateway.service - java.lang.ClassCastException\n"));
	}
}
