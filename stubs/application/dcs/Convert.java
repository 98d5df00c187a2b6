/*
 * Stand-in for the outside document-conversion library application.dcs.Convert,
 * which no registry serves. Only the members ConvertService calls; it hands the
 * reading of Word, Excel and PowerPoint documents on to Apache POI and writes their
 * text as an HTML page. It prints nothing: the child's stdout is its protocol.
 */
package application.dcs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.ooxml.extractor.ExtractorFactory;

public class Convert {
	/** the source could not be read or the page not written (1 and -1 mean a dead child to Converte) */
	public static final int FAILED = 2;

	private String htmlEncoding = "UTF-8";

	public void setHtmlEncoding(String htmlEncoding) {
		this.htmlEncoding = htmlEncoding;
	}

	public int convertMStoHTML(String source, String target) {
		String text;
		try (POITextExtractor extractor = ExtractorFactory.createExtractor(new File(source))) {
			text = extractor.getText();
		} catch (Exception e) {
			return FAILED;
		}
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		File targetFile = new File(target);
		if (targetFile.getParentFile() != null) {
			targetFile.getParentFile().mkdirs();
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(targetFile), htmlEncoding)) {
			out.write("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset="
					+ htmlEncoding + "\"></head><body><pre>" + text + "</pre></body></html>");
		} catch (Exception e) {
			return FAILED;
		}
		return 0;
	}

	/** this stand-in makes no temporary files */
	public void deleteTempFiles() {
	}

	public void close() {
	}
}
