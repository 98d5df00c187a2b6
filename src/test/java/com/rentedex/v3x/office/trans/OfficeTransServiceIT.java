/*
 * Drives OfficeTransServiceImpl directly, without RMI, and checks the ordering and skipping rules
 * of officeToHtml through the pages and OK markers it leaves in a temporary folder. The helpers
 * pair and page build {source, target} entries whose target is page.html inside a named folder, so
 * each job's OK marker lands in its own folder.
 */
package com.rentedex.v3x.office.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentedex.v3x.office.rmi.OfficeTransServiceImpl;
import com.syrotro.office.Docs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** officeToHtml through OfficeTransUtil's queue, with office.properties beside the jar. */
public class OfficeTransServiceIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String[] pair(String source, String folder) {
		return new String[] { source, page(folder).getPath() };
	}

	private File page(String folder) {
		return new File(tmp.getRoot(), folder + "/page.html");
	}

	@Test
	public void firstListGoesBeforeLastAndExistingTargetIsLeft() throws Exception {
		String b1 = Docs.docx(tmp.newFile("b1.docx"), "Last one").getPath();
		String b2 = Docs.docx(tmp.newFile("b2.docx"), "Last two").getPath();
		String a = Docs.docx(tmp.newFile("a.docx"), "First one").getPath();
		// A target that exists before it is queued is expected to stay unchanged and to get no OK
		// marker.
		tmp.newFolder("kept");
		Files.write(page("kept").toPath(), "kept as it was".getBytes("UTF-8"));
		OfficeTransServiceImpl service = new OfficeTransServiceImpl();

		// The last-list jobs are queued first, yet the first-list jobs from the following call are
		// expected to run before b2.
		service.officeToHtml(null, Arrays.asList(pair(b1, "b1"), pair(b2, "b2")));
		service.officeToHtml(Arrays.asList(pair(a, "kept"), pair(a, "a")), null);

		// b2 is expected to finish last, so only its marker is awaited before all pages are
		// checked.
		Docs.await(new File(tmp.getRoot(), "b2/OK"));
		assertTrue(Docs.read(page("b1")).contains("Last one"));
		assertTrue(Docs.read(page("b2")).contains("Last two"));
		assertTrue(Docs.read(page("a")).contains("First one"));
		assertTrue(new File(tmp.getRoot(), "a/OK").exists());
		// This checks priority: a was queued after b1 and b2 but through the first list, so its
		// page must be older than b2's.
		assertTrue(page("a").lastModified() < page("b2").lastModified());
		assertEquals("kept as it was", Docs.read(page("kept")));
		assertFalse(new File(tmp.getRoot(), "kept/OK").exists());
	}

	@Test
	public void unreadableDocumentGetsTheErrorPage() throws Exception {
		// An unreadable source is still expected to get a page and an OK marker; that page must
		// contain the officeTrans.service.wuxiao.label string from MainResources and a link under
		// /rentedex/common/.
		String bad = Docs.unreadable(tmp.newFile("bad.docx")).getPath();
		new OfficeTransServiceImpl().officeToHtml(Collections.singletonList(pair(bad, "bad")), null);

		Docs.await(new File(tmp.getRoot(), "bad/OK"));
		String html = Docs.read(page("bad"));
		assertTrue(html.contains(ResourceBundle.getBundle("com.rentedex.v3x.office.trans.i18n.MainResources")
				.getString("officeTrans.service.wuxiao.label")));
		assertTrue(html.contains("href=\"/rentedex/common/"));
	}
}
