/*
 * These tests run SyviLia on copies of the example job file and check its log and output files.
 * Each copy goes into a JUnit temporary folder with chosen keys changed. runExample fills the
 * shared example folder once, before any test runs, and runsTheExampleJob checks that output. run
 * captures System.out as the log and restores the console afterwards. Text output is compared
 * after its whitespace is collapsed.
 */
package syvilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyviLiaTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File example;

	/**
	 * Expected sales.txt after collapsing: three rows fall in the selected dates, while the
	 * summary line still counts all six rows.
	 */
	static final String SELECTED = "Sales from February to May"
			+ " 2 Banana 0.75 2024-02-15 3 Cherry 4.20 2024-03-20 5 Lemon 2.00 2024-05-30"
			+ " All sales: 6 rows, total 16.80";

	/** Runs the example job once; compiling it also writes example/*.jasper, which Compile=N copies. */
	@BeforeClass
	public static void runExample() throws Exception {
		example = tmp.newFolder();
		run(job(example, "Output", new File(example, "sales").getPath()), false);
	}

	static Properties exampleJob() throws Exception {
		Properties prop = new Properties();
		prop.load(new FileInputStream("example/job.properties"));
		return prop;
	}

	/** The example's job file with the given keys changed (a null value drops the key), in dir. */
	static String job(File dir, String... changes) throws Exception {
		Properties prop = exampleJob();
		// Changes are read as key/value pairs, so an odd count throws at changes[i + 1].
		for (int i = 0; i < changes.length; i += 2) {
			if (changes[i + 1] == null) prop.remove(changes[i]);
			else prop.setProperty(changes[i], changes[i + 1]);
		}
		// The name is fixed, so a later call in the same folder overwrites the earlier job.
		File file = new File(dir, "job.properties");
		prop.store(new FileOutputStream(file), null);
		return file.getPath();
	}

	/** Runs the job file as SyviLia.main does, checks whether it failed (main then exits with 1), and returns what it logged. */
	static String run(String jobFile, boolean fails) {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(log, true));
		boolean failed;
		try {
			failed = new SyviLia(jobFile).failed;
		} finally {
			// Restoring in finally keeps later output on the console even if the constructor
			// throws.
			System.setOut(out);
		}
		// The whole log becomes the assertion message, so a wrong outcome shows what the job
		// printed.
		assertEquals(log.toString(), fails, failed);
		return log.toString();
	}

	static String text(File file) throws Exception {
		// Whitespace runs become single spaces, so text layout does not affect the comparisons.
		return new String(Files.readAllBytes(file.toPath())).replaceAll("\\s+", " ").trim();
	}

	@Test
	public void runsTheExampleJob() throws Exception {
		assertEquals(SELECTED, text(new File(example, "sales.txt")));
		for (String ext : new String[] { "htm", "pdf", "xls", "rtf" })
			assertTrue(ext, new File(example, "sales." + ext).length() > 0);
	}

	@Test
	public void compileNFillsFromTheCompiledReports() throws Exception {
		File dir = tmp.newFolder();
		for (String name : new String[] { "sales.jasper", "total.jasper" })
			Files.copy(new File("example", name).toPath(), new File(dir, name).toPath());
		// SUBREPORT_DIR is pointed at dir, so the subreport is taken from the copied total.jasper;
		// Compile=N is appended as one more &-separated parameter.
		String parameters = exampleJob().getProperty("Parameters")
				.replace("SUBREPORT_DIR=example/", "SUBREPORT_DIR=" + dir + "/");
		String log = run(job(dir, "Jasper", new File(dir, "sales.jrxml").getPath(), "Export", "TXT",
				"Output", new File(dir, "sales").getPath(), "Parameters", parameters + "&Compile=N"), false);
		assertTrue(log, log.contains("Compile skipped"));
		assertEquals(SELECTED, text(new File(dir, "sales.txt")));
		// File.list has no set order, so TreeSet sorts it; the exact list shows nothing else was
		// written.
		assertArrayEquals(new String[] { "job.properties", "sales.jasper", "sales.txt", "total.jasper" },
				new TreeSet<String>(Arrays.asList(dir.list())).toArray());
	}

	@Test
	public void jobWithoutParametersAndLowerCaseExport() throws Exception {
		File dir = tmp.newFolder();
		// A null value removes Parameters; the export list mixes case and is comma-separated.
		run(job(dir, "Jasper", "example/total.jrxml", "Parameters", null, "Export", "txt,pdf",
				"Output", new File(dir, "total").getPath()), false);
		assertEquals("All sales: 6 rows, total 16.80", text(new File(dir, "total.txt")));
		assertTrue(new File(dir, "total.pdf").length() > 0);
	}

	@Test
	public void errorPathsAreLoggedAndWriteNothing() throws Exception {
		File dir = tmp.newFolder();
		assertTrue(run(job(dir, "Output", null), true).contains("Missing Parameter:Output"));
		// Only the job file should remain after a failed run.
		assertArrayEquals(new String[] { "job.properties" }, dir.list());

		assertTrue(run(job(dir, "Output", new File(dir, "out").getPath(), "Driver", "no.such.Driver"), true)
				.contains("Unable to create connection"));
		assertArrayEquals(new String[] { "job.properties" }, dir.list());

		assertTrue(run(new File(dir, "none.properties").getPath(), true).contains("File does not exist"));

		// Swapping the date value for unparseable text makes filling fail.
		String parameters = exampleJob().getProperty("Parameters").replace("DATE@20240601000000", "tomorrow");
		assertTrue(run(job(dir, "Output", new File(dir, "out").getPath(), "Parameters", parameters), true)
				.contains("Unable to fill report"));
		assertArrayEquals(new String[] { "job.properties" }, dir.list());

		// The parent folder does not exist, so the PDF export is expected to fail.
		run(job(dir, "Export", "PDF", "Output", new File(dir, "none/out").getPath()), true);

		Files.copy(new File("example/sales.jrxml").toPath(), new File(dir, "sales.jrxml").toPath());
		// The copied main report sits beside a total.jrxml that is not a report, and the test
		// expects compilation to fail before out.txt is written.
		Files.write(new File(dir, "total.jrxml").toPath(), "not a report".getBytes());
		String log = run(job(dir, "Jasper", new File(dir, "sales.jrxml").getPath(), "Output", new File(dir, "out").getPath()), true);
		assertTrue(log, log.contains("Unable to compile report"));
		assertFalse(new File(dir, "out.txt").exists());
	}
}
