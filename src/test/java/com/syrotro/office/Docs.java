/*
 * Helpers shared by the integration tests: they build a one-paragraph docx with Apache POI, write
 * a file that no office reader accepts, poll for marker files and read files as UTF-8.
 */
package com.syrotro.office;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/** Documents made by the tests, and waiting for what the converter writes. */
public final class Docs {
	private Docs() {
	}

	public static File docx(File file, String text) throws IOException {
		try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
			document.createParagraph().createRun().setText(text);
			document.write(out);
		}
		return file;
	}

	public static File unreadable(File file) throws IOException {
		Files.write(file.toPath(), "not an office document".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static void await(File file) throws InterruptedException {
		// Polls every 500 ms, up to 240 times (about two minutes), and returns quietly on timeout,
		// so a missing file only shows up when the caller reads or checks it.
		for (int i = 0; i < 240 && !file.exists(); i++) {
			Thread.sleep(500);
		}
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
