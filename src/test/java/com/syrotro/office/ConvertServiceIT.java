/*
 * Runs the packaged jar, named by the jar system property, as a child process and uses its line
 * protocol. The source path, the target path and a timeout are each sent on their own line over
 * stdin, and the child answers with one result line on stdout.
 */
package com.syrotro.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The conversion child, started as Converte starts it: java -jar on the packaged jar. */
public class ConvertServiceIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void childConvertsDocumentAndReportsUnreadableOne() throws Exception {
		File docx = Docs.docx(tmp.newFile("report.docx"), "Quarterly <report> & notes");
		File bad = Docs.unreadable(tmp.newFile("bad.docx"));
		File page = new File(tmp.getRoot(), "out/report.html");
		String java = System.getProperty("java.home") + "/bin/java";
		// Stderr is merged into stdout, so any stray output the child writes would be read as a
		// result line.
		Process child = new ProcessBuilder(java, "-jar", System.getProperty("jar")).redirectErrorStream(true).start();
		try (Writer in = new OutputStreamWriter(child.getOutputStream(), StandardCharsets.UTF_8);
				BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
			in.write(docx + "\n" + page + "\n60000\n");
			// The writer buffers, so without the flush the child would block waiting for input and
			// readLine would never return.
			in.flush();
			assertEquals("0", out.readLine());
			// The expected text shows that <, > and & in the document come out escaped in the
			// page.
			assertTrue(Docs.read(page).contains("Quarterly &lt;report&gt; &amp; notes"));

			in.write(bad + "\n" + new File(tmp.getRoot(), "out/bad.html") + "\n60000\n");
			in.flush();
			// For an unreadable source the reply must be a code other than 0, 1 or -1, such as
			// Convert.FAILED's 2.
			assertFalse(Arrays.asList("0", "1", "-1").contains(out.readLine()));
		} finally {
			// Destroying the child in finally keeps it from outliving a failed assertion.
			child.destroy();
		}
	}
}
