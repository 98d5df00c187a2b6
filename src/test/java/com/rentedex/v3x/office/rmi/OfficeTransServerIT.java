/*
 * Starts the server in-process on a free port, looks the stub up through the registry, and asks it
 * to convert a generated docx, as a remote caller would.
 */
package com.rentedex.v3x.office.rmi;

import static org.junit.Assert.assertTrue;

import com.syrotro.office.Docs;

import java.io.File;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfficeTransServerIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callerReachesTheServiceThroughTheRegistry() throws Exception {
		int port;
		// Opening port 0 and then closing the socket gives a port that was free a moment earlier,
		// though another process could take it before main runs.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// This is set before the service is exported, so the stubs it hands out point at the
		// loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		OfficeTransServer.main(new String[] { String.valueOf(port) });

		OfficeTransService service = (OfficeTransService) LocateRegistry.getRegistry("127.0.0.1", port)
				.lookup("OfficeTransService");
		String docx = Docs.docx(tmp.newFile("letter.docx"), "Remote letter").getPath();
		File page = new File(tmp.getRoot(), "out/letter.html");
		service.officeToHtml(Collections.singletonList(new String[] { docx, page.getPath() }), null);

		// The call can return before the page is written, so the test waits for the OK marker in
		// the target's folder before it reads the page.
		Docs.await(new File(tmp.getRoot(), "out/OK"));
		assertTrue(Docs.read(page).contains("Remote letter"));
	}
}
