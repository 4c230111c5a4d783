/*
 * Runs SoftenReporterProcess.main as a command line: a template with one soften:report box reading
 * Title: ${title} is filled from data read in each supported format, and the result is reopened to
 * check the box text. Without -data the input is read as a Java object stream; without -in and
 * -out, standard input and output are used.
 */
package com.normerix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoftenReporterProcessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File template;

	@Before
	public void makeTemplate() throws Exception {
		XMLSlideShow pptx = new XMLSlideShow();
		Templates.textBox(pptx.createSlide(), "soften:report", "Title: ${title}");
		template = Templates.save(pptx, tmp.newFile("template.pptx"));
	}

	private static String title(XMLSlideShow pptx) {
		return ((XSLFTextShape) Templates.shape(pptx.getSlides().get(0), "soften:report")).getText();
	}

	/** Runs the command line to -out and returns the report's text. */
	private String reportTo(File in, String... dataOption) throws Exception {
		// The reports directory does not exist yet, so the run must create it for -out to succeed.
		File out = new File(tmp.getRoot(), "reports/report.pptx");
		String[] args = { "-template", template.getPath(), "-in", in.getPath(), "-out", out.getPath() };
		// -data goes last and only when given; the object stream test passes none.
		if (dataOption.length > 0) {
			args = Arrays.copyOf(args, args.length + 2);
			args[args.length - 2] = "-data";
			args[args.length - 1] = dataOption[0];
		}
		SoftenReporterProcess.main(args);
		return title(Templates.open(out));
	}

	private File text(String name, String content) throws Exception {
		File file = tmp.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void readsAnObjectStreamByDefault() throws Exception {
		File in = tmp.newFile("data.ser");
		// A HashMap written with ObjectOutputStream, the format read when -data is absent.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(in))) {
			out.writeObject(SoftenPPTXReporterTest.map("report", SoftenPPTXReporterTest.map("title", "Q4")));
		}
		assertEquals("Title: Q4", reportTo(in));
	}

	@Test
	public void readsJson() throws Exception {
		assertEquals("Title: Q4", reportTo(text("data.json", "{report: {title: \"Q4\"}}"), "json"));
	}

	@Test
	public void readsKson() throws Exception {
		// KSON tags each value with its type, here ;string.
		assertEquals("Title: Q4", reportTo(text("data.kson", "{report:{title:\"Q4\";string}}"), "kson"));
	}

	@Test
	public void readsXlsx() throws Exception {
		File in = tmp.newFile("data.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(in)) {
			// The sheet name becomes the data key and row 0 holds the field names, so the cell Q4
			// under title reads as report.title.
			XSSFRow head = book.createSheet("report").createRow(0);
			head.createCell(0).setCellValue("title");
			head.getSheet().createRow(1).createCell(0).setCellValue("Q4");
			book.write(out);
		}
		assertEquals("Title: Q4", reportTo(in, "xlsx"));
	}

	@Test
	public void writesToStandardOutputWithoutOut() throws Exception {
		// Standard input and output are swapped for buffers and restored in finally so later tests
		// see the real streams.
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream("{report:{title:\"Q4\"}}".getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(report));
			SoftenReporterProcess.main(new String[] { "-template", template.getPath(), "-data", "json" });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		assertEquals("Title: Q4", title(new XMLSlideShow(new ByteArrayInputStream(report.toByteArray()))));
	}

	@Test
	public void helpOrNoTemplatePrintsUsageAndExitsWithOne() throws Exception {
		for (String option : new String[] { "-h", "-out" }) {
			// Runs a separate JVM because the process exits with status 1, which would end this
			// test JVM if called in place.
			Process proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), SoftenReporterProcess.class.getName(), option).start();
			// The start-of-input delimiter makes next() return the whole error stream; it is read
			// before waitFor so a full pipe cannot block the child.
			String err = new Scanner(proc.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
			assertEquals(1, proc.waitFor());
			// A lone -out gives no template, so both options print the same usage text.
			assertTrue(err, err.startsWith("Invalid options") && err.contains("-template\tTemplate file. Required."));
		}
	}
}
