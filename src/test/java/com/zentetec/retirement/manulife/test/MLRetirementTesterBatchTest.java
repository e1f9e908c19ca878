/*
 * Runs MLRetirementTester as a batch in a separate JVM over a generated CSV of five cases, then
 * checks the HTML page written for each case: its name marks expected and unexpected outcomes, and
 * its text shows the pre-goal, goal-setting and error results. A further test checks the return
 * table's hundred horizons.
 */
package com.zentetec.retirement.manulife.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MLRetirementTesterBatchTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private File _dir;

	/**
	 * Writes the cases to cases.csv in a fresh folder and starts the tester there with the CSV
	 * name, followed by any case numbers, as arguments. It requires exit code 0 and returns the
	 * page names found in the test subfolder, sorted.
	 */
	private String[] runBatch(String... testNumber) throws Exception
	{
		int year = Calendar.getInstance().get(Calendar.YEAR);
		_dir = _tmp.newFolder();
		// The tester writes its pages into this subfolder, so it must exist before the run.
		new File(_dir, "test").mkdir();
		FileWriter w = new FileWriter(new File(_dir, "cases.csv"));
		w.write("testNumber,isInitialState,isPassCase,gender,age,birthYear,earnings,taxDefAmt,"
				+ "loans401k-1-monthlyPayment,loans401k-1-monthsRemaining,loans401k-1-interestRatePct,"
				+ "loans401k-1-isNew,loans401k-1-initialPrincipal,genderSpouse,ageSpouse,birthYearSpouse,earningsSpouse,"
				+ "expectedReturnPct,annualStdDevPct,portfEquityRatioPct,retirIncomeNeed\n");
		// pre-goal case
		w.write("1,TRUE,TRUE,NA,45," + (year - 45) + ",60000,40000,NA,NA,NA,NA,NA,NA,NA,NA,NA,8,14,60,NA\n");
		// goal setting with a spouse and a new 401k loan
		w.write("2,FALSE,TRUE,1,45," + (year - 45) + ",80000,120000,250,48,6,TRUE,10000,3,42," + (year - 42)
				+ ",50000,8,14,60,70000\n");
		// a wrong birth year must fail, and does
		w.write("3,FALSE,FALSE,1,45,1900,80000,50000,NA,NA,NA,NA,NA,NA,NA,NA,NA,8,14,60,60000\n");
		// must fail, but passes
		w.write("4,TRUE,FALSE,NA,45," + (year - 45) + ",60000,40000,NA,NA,NA,NA,NA,NA,NA,NA,NA,8,14,60,NA\n");
		// a non-numeric age is not a calculator error
		w.write("5,TRUE,TRUE,NA,old," + (year - 45) + ",60000,40000,NA,NA,NA,NA,NA,NA,NA,NA,NA,8,14,60,NA\n");
		w.close();

		String[] cmd = new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MLRetirementTester.class.getName(), "cases.csv"};
		cmd = Arrays.copyOf(cmd, cmd.length + testNumber.length);
		// The extra case numbers go at index 5, right after the CSV name.
		System.arraycopy(testNumber, 0, cmd, 5, testNumber.length);
		// The working directory is the temporary folder, so the relative CSV and output paths
		// resolve there; inheritIO shows the child's output in the test log.
		Process p = new ProcessBuilder(cmd).directory(_dir).inheritIO().start();
		assertEquals(0, p.waitFor());
		String[] files = new File(_dir, "test").list();
		// File.list gives no order, so the names are sorted before they are compared.
		Arrays.sort(files);
		return files;
	}

	private String page(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(_dir, "test/" + name).toPath()), "UTF-8");
	}

	@Test
	public void batchWritesOnePagePerCaseMarkingUnexpectedOutcomes() throws Exception
	{
		String[] files = runBatch();
		// A leading '!' marks a case whose outcome differed from its isPassCase; "calc_exception"
		// marks a CalculatorException, "exception" any other; the suffix repeats the expected
		// outcome. '!' sorts before 't'.
		assertEquals(Arrays.asList("!test4_MUST_FAIL.html", "!test5_exception_MUST_PASS.html",
				"test1_MUST_PASS.html", "test2_MUST_PASS.html", "test3calc_exception_MUST_FAIL.html"),
				Arrays.asList(files));

		String pre = page("test1_MUST_PASS.html");
		assertTrue(pre.contains("Initial State (Pre-goal setting)"));
		assertTrue(pre.contains("Nest egg needed at retirement to have desired income: $"));
		assertTrue(pre.contains("<table border=1>"));

		String goal = page("test2_MUST_PASS.html");
		assertTrue(goal.contains("Goal setting state"));
		assertTrue(goal.contains("Spouse's Annual Social Security Benefit (estimate): $"));
		assertTrue(goal.contains("Person's tax deferred annual contribution needed to reach goal: $"));
		assertTrue(goal.contains("New Loan: true"));
		assertTrue(goal.contains("Adjusted Plan Cash Flow"));

		assertTrue(page("test3calc_exception_MUST_FAIL.html").contains("Error Code: MLRetiree:INVALID_BIRTH_YEAR"));
		assertTrue(page("!test5_exception_MUST_PASS.html").contains("<p>Exception: For input string: \"old\""));
	}

	@Test
	public void batchRunsOnlyTheNamedCase() throws Exception
	{
		assertEquals(Arrays.asList("test2_MUST_PASS.html"), Arrays.asList(runBatch("2")));
	}

	@Test
	public void returnTableHasAHundredHorizons()
	{
		String[] rows = new MLRetirementTester().makeReturnTable1().split("\n");
		assertEquals(101, rows.length);
		// The table starts with a newline, so the first split piece is empty.
		assertEquals("", rows[0]);
		// 6.6% expected, 14.2% deviation, 0.44 deviations below: worked out by hand for 1 and 100 years
		assertTrue(rows[1].startsWith("1\t"));
		assertEquals(-0.0032300, Double.parseDouble(rows[1].substring(2)), 1e-7);
		assertTrue(rows[100].startsWith("100\t"));
		assertEquals(0.0505181, Double.parseDouble(rows[100].substring(4)), 1e-7);
	}
}
