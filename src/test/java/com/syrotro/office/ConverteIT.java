/*
 * Checks that Converte recovers from losing its child: a call that times out, or whose child has
 * died, returns "1", and the call after it succeeds in a new child.
 */
package com.syrotro.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConverteIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void timedOutOrDeadChildReturnsOneAndTheNextRunsInANewChild() throws Exception {
		String docx = Docs.docx(tmp.newFile("memo.docx"), "After the restart").getPath();
		File page = new File(tmp.getRoot(), "memo.html");
		Converte converte = new Converte("");
		try {
			// A 1 ms timeout is too short for any conversion, so this call is expected to report
			// 1.
			assertEquals("1", converte.ConvertMStoHTML(docx, new File(tmp.getRoot(), "late.html").getPath(), 1));
			assertEquals("0", converte.ConvertMStoHTML(docx, page.getPath(), 60000));
			assertTrue(Docs.read(page).contains("After the restart"));

			// Kills every child of the test JVM, including Converte's converter, and waits for
			// each one to exit so the next call meets a dead process.
			ProcessHandle.current().children().forEach(child -> {
				child.destroyForcibly();
				child.onExit().join();
			});
			assertEquals("1", converte.ConvertMStoHTML(docx, new File(tmp.getRoot(), "lost.html").getPath(), 60000));
			File again = new File(tmp.getRoot(), "again.html");
			// This success after the "1" shows that Converte started a new child.
			assertEquals("0", converte.ConvertMStoHTML(docx, again.getPath(), 60000));
			assertTrue(Docs.read(again).contains("After the restart"));
		} finally {
			// Closing in finally stops the child even when an assertion fails.
			converte.close();
		}
	}
}
