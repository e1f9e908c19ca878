/*
 * Starts Jetty once for the class with src/main/webapp deployed at the root, then posts form
 * fields to the MLRetirementTester servlet and checks the HTML it returns for the pre-goal and
 * goal-setting states, for a missing state and for reported errors. Every test shares the one
 * server and the base URL built from its port.
 */
package com.zentetec.retirement.manulife.test;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts the form's fields to the servlet as web.xml deploys it, in Jetty on a free port.
 */
public class MLRetirementTesterServletTest
{
	private static Server _server;

	private static String _base;

	private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	@BeforeClass
	public static void startContainer() throws Exception
	{
		// Port 0 lets the system pick a free port; the real one is read back from the connector
		// once the server has started.
		_server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading lets the webapp use the test run's classpath classes, not a copy of
		// its own.
		webapp.setParentLoaderPriority(true);
		_server.setHandler(webapp);
		_server.start();
		_base = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stopContainer() throws Exception
	{
		_server.stop();
	}

	/**
	 * Takes fields as name/value pairs. With any fields it sends a URL-encoded body, which makes
	 * the connection a POST; with none it issues a GET. The whole response is returned as one
	 * string.
	 */
	private static String request(String path, String... fields) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
		if (fields.length > 0)
		{
			StringBuilder body = new StringBuilder();
			// The loop steps by two, so an odd number of fields would run past the end of the
			// array.
			for (int i = 0; i < fields.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		// The \A delimiter makes the entire stream a single token; an empty body yields "".
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String page = s.hasNext() ? s.next() : "";
		in.close();
		return page;
	}

	private static void assertHas(String page, String part)
	{
		assertTrue(part, page.contains(part));
	}

	@Test
	public void preGoalSettingShowsComputedResults() throws Exception
	{
		// The empty gender, loan and spouse fields mirror an unfilled form, and the case still
		// computes.
		String page = request("MLRetirementTester", "state", "PreGoalSetting", "gender", "", "age", "45",
				"birthYear", String.valueOf(YEAR - 45), "earnings", "60000", "taxDefAmt", "40000",
				"loans401k-1-monthlyPayment", "", "ageSpouse", "", "expectedReturnPct", "8",
				"annualStdDevPct", "14", "portfEquityRatioPct", "60", "retirIncomeNeed", "");
		assertHas(page, "Initial State (Pre-goal setting)");
		// Born 45 years before the current year means after 1959, so the standard age is 67.
		assertHas(page, "Normal Social Security Age for person born in " + (YEAR - 45) + " is 67");
		assertHas(page, "Nest egg needed at retirement to have desired income: $");
		assertHas(page, "<h3>Engine's global settings</h3>");
	}

	@Test
	public void goalSettingShowsTheAdjustedPlan() throws Exception
	{
		String page = request("MLRetirementTester", "state", "GoalSetting", "gender", "3", "age", "45",
				"birthYear", String.valueOf(YEAR - 45), "earnings", "80000", "taxDefAmt", "120000",
				"taxDefAnnContrib", "6000", "loans401k-1-monthlyPayment", "250", "loans401k-1-monthsRemaining", "48",
				"loans401k-1-interestRatePct", "6", "loans401k-1-isNew", "TRUE", "loans401k-1-initialPrincipal", "10000",
				"genderSpouse", "1", "ageSpouse", "42", "birthYearSpouse", String.valueOf(YEAR - 42),
				"earningsSpouse", "50000", "expectedReturnPct", "8", "annualStdDevPct", "14",
				"portfEquityRatioPct", "60", "retirIncomeNeed", "70000");
		assertHas(page, "Goal setting state");
		assertHas(page, "Spouse's Actual Social Security Age: ");
		assertHas(page, "Actions (adjustments) needed to have desired retirement income");
		assertHas(page, "Adjusted Plan Cash Flow");
	}

	@Test
	public void missingStateGivesGuidance() throws Exception
	{
		// The root page is the form that posts to the servlet.
		assertHas(request(""), "action=\"MLRetirementTester\"");
		// A request with no state parameter gets guidance, plus the global settings.
		String page = request("MLRetirementTester", "age", "45");
		assertHas(page, "This servlet needs to be called from a form with state parameter properly set.");
		assertHas(page, "<h3>Engine's global settings</h3>");
	}

	@Test
	public void errorsReachThePage() throws Exception
	{
		String page = request("MLRetirementTester", "state", "GoalSetting", "gender", "1", "age", "45",
				"birthYear", "1900", "earnings", "80000", "expectedReturnPct", "8", "annualStdDevPct", "14",
				"portfEquityRatioPct", "60", "retirIncomeNeed", "70000");
		// A CalculatorException's code appears on the page rather than as an HTTP failure.
		assertHas(page, "Error Code: MLRetiree:INVALID_BIRTH_YEAR");
		// The lower-case state value still reaches the gender check, which reports the missing
		// gender.
		assertHas(request("MLRetirementTester", "state", "goalsetting", "age", "45"),
				"CalculatorException: 'gender' must be specified.");
	}
}
