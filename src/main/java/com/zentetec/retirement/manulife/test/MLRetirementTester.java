/*
 * Runs the retirement engine on one set of named string inputs and renders the inputs and results
 * as HTML. The inputs come either from an HTTP request or from each row of a comma-delimited test
 * file. Both routes build a map of parameters (requestToQueryMap or dataStringToQueryMap), which
 * doPreGoalSetting or doGoalSetting read through processNumericParam to build MLRetiree and
 * MLLoan401k objects, configure an MLRetirementEngine, call calculate and then read its results.
 * The request's "state" parameter or the row's "isInitialState" column chooses between the two
 * paths. In batch mode each row's HTML, led by the RetirementGlobals settings, goes to its own
 * file under "test/". The file name records the test number, the expected outcome and any
 * exception.
 */
package com.zentetec.retirement.manulife.test;

import com.zentetec.calculator.CalculatorException;
import com.zentetec.retirement.RetirementGlobals;
import com.zentetec.retirement.RetirementUtil;
import com.zentetec.retirement.manulife.MLLoan401k;
import com.zentetec.retirement.manulife.MLRetiree;
import com.zentetec.retirement.manulife.MLRetirementEngine;
import com.zentetec.retirement.manulife.MLRetirementPlan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for testing the retirement calculator.
 * 
 * Called from a form, the servlet runs the engine once for the given state
 * ("GoalSetting" or "PreGoalSetting") and prints the results as HTML. Run
 * from the command line, it processes a batch of test cases from a
 * delimited text file and writes each result to an HTML file, so that the
 * output of one version of the calculator can be compared with another.
 */
public class MLRetirementTester extends HttpServlet
{

	/**
	 * Overriding service replaces the usual per-method dispatch, so GET and POST requests both
	 * arrive here. A CalculatorException is shown in the page with its error code. Other
	 * exceptions, such as a NumberFormatException from a non-numeric field, are not caught here
	 * and leave the method.
	 */
	public void service(HttpServletRequest httpReq, HttpServletResponse httpRsp) throws IOException, ServletException
	{
		PrintWriter out = httpRsp.getWriter();
		httpRsp.setContentType("text/html");
		try
		{
			String state = httpReq.getParameter("state");
			// The null checks keep a request without "state" from failing; such a request falls to
			// the last branch and gets only the usage message and the settings.
			if (state != null && state.equalsIgnoreCase("GoalSetting"))
				out.println(doGoalSetting(requestToQueryMap(httpReq)));
			else if (state != null && state.equalsIgnoreCase("PreGoalSetting"))
				out.println(doPreGoalSetting(requestToQueryMap(httpReq)));
			else
				out
						.println("This servlet needs to be called from a form with state parameter properly set.");
		}
		catch (CalculatorException ce)
		{
			out.println("<p>CalculatorException: " + ce.getMessage());
			out.println("<p>Error Code: " + ce.getErrCode());
		}
		// The settings are printed after whichever branch ran, including after a
		// CalculatorException, because the catch block does not return.
		out.println("<h3>Engine's global settings</h3>"
				+ RetirementGlobals.getInstance().toString("\n<br>"));
		out.close();

	}

	/**
	 * Runs testBatch on the given test data file. If a 2nd parameter is
	 * specified, it is taken as a testNumber and only that test case is
	 * processed.
	 * 
	 * @param argv
	 * @throws Exception
	 */
	public static void main(String[] argv) throws Exception
	{
		// With no arguments, only a usage message is printed and nothing runs.
		if (argv == null || argv.length == 0)
		{
			System.err.println("Please specify testDataFile.");
			return;
		}
		String testDataFile = argv[0];
		// The optional second argument limits the run to the row whose testNumber matches it,
		// ignoring case.
		String testId = (argv.length > 1) ? argv[1] : null;
		new MLRetirementTester().testBatch(testDataFile, testId);
	}

	/**
	 * Makes a table of minimum investment returns for i = 1..100.
	 * 
	 * @return the minInvestReturns (as a string table).
	 */
	public String makeReturnTable1()
	{
		// Builds the table by string concatenation, one line per i made of a newline, i, a tab and
		// the result. Only the third argument changes between calls; the other three are fixed.
		String s = "";
		// Any exception from calculateMinInvestReturn ends the loop, and the rows built so far are
		// returned. A failure at i = 40 therefore yields a 39-row table.
		try
		{
			for (int i = 1; i <= 100; ++i)
			{
				s += "\n" + i
						+ "\t" + RetirementUtil.calculateMinInvestReturn(
								0.066, 0.142,
								i, -0.44);
			}
		}
		catch (Exception e)
		{

		}
		return s;
	}

	/**
	 * Processes multiple test cases from a delimited text file. Each test case
	 * is processed and output is written to an HTML file.
	 * @param testDataFile
	 * @param testId if not empty, only the test case with this testNumber is processed
	 */
	public void testBatch(String testDataFile, String testId)
	{
		// The reader is declared outside the try so that the finally block can close it on every
		// exit.
		BufferedReader reader = null;
		try
		{
			FileInputStream fis = new FileInputStream(testDataFile);
			reader = new BufferedReader(new InputStreamReader(fis));
			String delims = ",";
			List fieldKeys = new ArrayList();
			// The first line is the header; its comma-separated names become the keys for every
			// later row, matched by position. An empty file makes readLine return null, and the
			// resulting NullPointerException is reported by the outer catch.
			String fieldKeysLine = reader.readLine().trim();
			StringTokenizer stFK = new StringTokenizer(fieldKeysLine, delims);
			while (stFK.hasMoreTokens())
			{
				String fieldKey = stFK.nextToken();
				fieldKeys.add(fieldKey);
			}

			int count = 0;
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.trim().length() == 0) //skip blank lines
					continue;
				// Only lines containing a comma are treated as data. A stray note is skipped, but
				// so is a row with a single field.
				if (line.indexOf(delims.charAt(0)) < 0) //skip lines w/o field delim
					continue;

				Map queryMap = dataStringToQueryMap(line, delims, fieldKeys);
				String testNumber = (String) queryMap.get("testNumber");
				// A null or blank testId runs every row; otherwise rows with any other testNumber
				// are passed over.
				if (testId != null && !testId.trim().equals(""))
				{
					if (!testNumber.equalsIgnoreCase(testId))
						continue;
				}
				String isInitialState = (String) queryMap.get("isInitialState");
				String isPassCase = (String) queryMap.get("isPassCase");
				String mustPassOrFail = "MUST_PASS";
				// The comparison is made after trimming and is case-sensitive. Only the exact text
				// "FALSE" makes a row MUST_FAIL; "false" or any other value counts as MUST_PASS.
				if (isPassCase.trim().equals("FALSE"))
					mustPassOrFail = "MUST_FAIL";
				String outStr = "";
				String outFile = null;

				//--put the engine's global settings first
				outStr += "<h3>Engine's global settings</h3>"
						+ RetirementGlobals.getInstance().toString(
								"\n<br>");

				try
				{
					// The timing covers only the engine run and HTML assembly inside
					// doPreGoalSetting or doGoalSetting.
					long start = System.currentTimeMillis();
					// Only the exact text "TRUE", after trimming, selects the pre-goal path; any
					// other value runs goal setting.
					if (isInitialState.trim().equals("TRUE"))
						outStr += doPreGoalSetting(queryMap);
					else
						outStr += doGoalSetting(queryMap);
					long end = System.currentTimeMillis();
					// The execution time is put in front of the settings so it comes first in the
					// page, and only successful runs get it.
					outStr = "\nExec time (ms): " + (end - start) + "\n<p>" + outStr;
					// The "!" prefix marks a result opposite to the expectation. For example, test
					// 12 marked MUST_FAIL that runs cleanly is written to
					// "!test12_MUST_FAIL.html", so mismatches sort together.
					outFile = "test" + testNumber + "_" + mustPassOrFail + ".html";
					if (mustPassOrFail.equals("MUST_FAIL"))
						outFile = "!" + outFile;
				}
				catch (CalculatorException ce)
				{
					// The inputs are echoed here because the HTML from the doXxx method, with its
					// own INPUTS section, was never returned.
					outStr += "<h2>INPUTS</h2>" + formatInputs(queryMap);
					outStr += "<p>CalculatorException: " + ce.getMessage();
					outStr += "<p>Error Code: " + ce.getErrCode();
					// This gives names such as "test12calc_exception_MUST_PASS.html", with no
					// underscore before "calc", and a "!" prefix because a MUST_PASS row failed.
					outFile = "test" + testNumber + "calc_exception" + "_" + mustPassOrFail + ".html";
					if (mustPassOrFail.equals("MUST_PASS"))
						outFile = "!" + outFile;
				}
				catch (Exception e)
				{
					// Any other exception, such as a NumberFormatException from a non-numeric
					// field or a runtime error in the engine, is recorded the same way under a
					// "_exception" name. If getMessage returns null, the text "null" is printed.
					outStr += "<h2>INPUTS</h2>" + formatInputs(queryMap);
					outStr += "<p>Exception: " + e.getMessage();
					outFile = "test" + testNumber + "_exception" + "_" + mustPassOrFail + ".html";
					if (mustPassOrFail.equals("MUST_PASS"))
						outFile = "!" + outFile;
				}
				// The file is written relative to the working directory into "test/", which must
				// already exist, and FileWriter replaces any file of the same name. A failed write
				// escapes the row loop to the outer catch, so the remaining rows are not run.
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter("test/" + outFile)));
				out.print("<html><body>" + outStr + "</body></html>");
				out.flush();
				out.close();
			}

		}
		catch (Exception e)
		{
			// Reports whatever escapes the loop (an unreadable file, an empty file, a failed
			// output write) as one line, without a stack trace.
			System.err.println("Exception reading test file "
					+ testDataFile + ". " + e.getMessage());
		}
		finally
		{
			// closing the reader also closes the file stream under it
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (IOException e)
			{
			}
		}

	}

	/**
	 * getParameter returns only the first value of a repeated parameter, so a field sent twice
	 * keeps its first value in the map.
	 */
	Map requestToQueryMap(HttpServletRequest httpReq)
	{
		HashMap queryMap = new HashMap();
		Enumeration parameterNames = httpReq.getParameterNames();
		while (parameterNames.hasMoreElements())
		{
			String name = (String) parameterNames.nextElement();
			queryMap.put(name, httpReq.getParameter(name));
		}
		return queryMap;
	}

	/**
	 * Sorts the non-empty entries into four HTML sections, returned in the order test info,
	 * person, spouse, household. Within a section, entries follow HashMap iteration order, not
	 * input order.
	 */
	String formatInputs(Map queryMap)
	{
		Set keys = queryMap.keySet();
		Iterator it = keys.iterator();
		String personStr = "\n<p>PERSON";
		String spouseStr = "\n<p>SPOUSE";
		String householdStr = "\n<p>HOUSEHOLD";
		String testInfoStr = "\n<p>TEST INFO";
		while (it.hasNext())
		{
			String key = (String) it.next();
			String val = (String) queryMap.get(key);
			// Null or empty values are skipped, so optional fields left blank are not listed.
			if (key == null || val == null || val.length() <= 0)
				continue;
			if (key.indexOf("gender") >= 0)
			{
				// The indexOf test also matches "genderSpouse". A code matching none of the three
				// constants stays numeric, and a non-numeric value throws NumberFormatException
				// from parseInt.
				if (Integer.parseInt(val) == MLRetiree.MALE)
					val = "male";
				else if (Integer.parseInt(val) == MLRetiree.FEMALE)
					val = "female";
				else if (Integer.parseInt(val) == MLRetiree.UNKNOWN_GENDER)
					val = "unknown";
			}
			// The order of these tests decides the section, and && binds tighter than ||.
			// "expectedReturnPct" and "retirIncomeNeed" go to household.
			// "loans401k-1-interestRatePct" fails the first test because of "loan", matches
			// nothing else and lands in person. "isInitialState", "isPassCase" and "testNumber" go
			// to test info, "ageSpouse" goes to spouse, and only the exact lowercase "state" goes
			// to household.
			if (key.indexOf("Pct") >= 0 && key.indexOf("loan") < 0
					|| key.indexOf("Need") >= 0
					|| key.equals("state"))
			{
				householdStr += "\n<br>" + escapeHtml(key) + "=" + escapeHtml(val);
			}
			else if (key.indexOf("State") >= 0
					|| key.indexOf("Case") >= 0
					|| key.indexOf("test") >= 0)
			{
				testInfoStr += "\n<br>" + escapeHtml(key) + "=" + escapeHtml(val);
			}
			else if (key.indexOf("Spouse") >= 0)
			{
				spouseStr += "\n<br>" + escapeHtml(key) + "=" + escapeHtml(val);
			}
			else
			{
				personStr += "\n<br>" + escapeHtml(key) + "=" + escapeHtml(val);
			}
		}
		return testInfoStr + personStr + spouseStr + householdStr;
	}

	//escapes HTML special characters of input text echoed into the page
	private static String escapeHtml(String s)
	{
		// The ampersand must be replaced first; otherwise the ampersands added by the later
		// replacements would be escaped again, turning "<" into "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	//maps the fields of a delimited data line to the given keys; "NA" fields are skipped
	Map dataStringToQueryMap(String dataStr, String delims, List fieldKeys)
	{
		// StringTokenizer collapses consecutive delimiters and drops empty fields, so "5,,7"
		// yields two tokens and 7 is paired with the second key, not the third. An absent value
		// must therefore be written as NA. Tokens beyond the header's keys are ignored, and a
		// short row leaves the trailing keys absent.
		HashMap queryMap = new HashMap();
		StringTokenizer st = new StringTokenizer(dataStr, delims);
		for (int i = 0; i < fieldKeys.size(); ++i)
		{
			if (st.hasMoreTokens() == false)
				break;
			String val = st.nextToken();
			// Skipping an NA still advances i, so that key is left out of the map while later
			// values stay aligned. The value is stored untrimmed; processNumericParam trims it
			// when read.
			if (val.trim().equals("NA"))
				continue;
			queryMap.put(fieldKeys.get(i), val);
		}
		return queryMap;

	}

	//process the pre-goal state 
	private String doPreGoalSetting(Map queryMap) throws CalculatorException, IOException
	{
		// The required inputs are age, birthYear, the three Pct rate fields, and monthsRemaining
		// and interestRatePct for each loan present. The spouse and taxable amounts are not read
		// on this path, and the income need comes from the RetirementGlobals default instead of
		// the input.
		MLRetiree person = new MLRetiree();

		//-----------------------------------------------------------           
		//extract all values from queryMap
		String paramName = "gender";
		// Gender is optional here, and a blank value becomes UNKNOWN_GENDER.
		String paramVal = processNumericParam(paramName,queryMap,false);
		if (paramVal.equals(""))
			person.setGender(MLRetiree.UNKNOWN_GENDER);
		else
			person.setGender(Integer.parseInt(paramVal));

		paramName = "age";
		paramVal = processNumericParam(paramName,queryMap,true);
		// parseInt throws NumberFormatException for text such as "45.5", and the exception
		// propagates to the caller.
		person.setAge(Integer.parseInt(paramVal));

		paramName = "birthYear";
		paramVal = processNumericParam(paramName,queryMap,true);
		person.setBirthYear(Integer.parseInt(paramVal));

		paramName = "deathAge";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setDeathAge(Integer.parseInt(paramVal));

		paramName = "retirAge";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setRetirAge(Integer.parseInt(paramVal));

		paramName = "earnings";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setEarnings(Double.parseDouble(paramVal));

		paramName = "taxDefAmt";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setTaxDefAmt(Double.parseDouble(paramVal));
		
		paramName = "taxDefAnnContrib";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setTaxDefAnnContrib(Double.parseDouble(paramVal));

		//-- get loans' data 
		MLLoan401k[] loan = new MLLoan401k[5];
		// Slots 1 to 5 are checked independently. If loan 2 is absent and loan 3 is present, loan
		// 3 is still read, slot 2 of the array stays null, and only built loans reach addLoan401k.
		for (int i = 0; i < loan.length; ++i)
		{
			paramName = "loans401k-" + (i + 1) + "-monthlyPayment";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals("")) //accept loan only if payment is present
			{
				loan[i] = new MLLoan401k();
				loan[i].setMonthlyPayment(Double.parseDouble(paramVal));

				paramName = "loans401k-" + (i + 1) + "-monthsRemaining";
				paramVal = processNumericParam(paramName,queryMap,true);
				loan[i].setMonthsRemaining(Integer.parseInt(paramVal));

				paramName = "loans401k-" + (i + 1) + "-interestRatePct";
				paramVal = processNumericParam(paramName,queryMap,true);
				// Converts percent to fraction, so "7.5" becomes 0.075.
				double loanInterestRate = 0.01 * Double.parseDouble(paramVal);
				loan[i].setInterestRate(loanInterestRate);

				paramName = "loans401k-" + (i + 1) + "-isNew";
				paramVal = (String) queryMap.get(paramName);
				// Only presence is tested, without trimming, so any non-empty value, even "false",
				// "0" or a space, marks the loan as new.
				if (paramVal == null || paramVal.length() <= 0)
					loan[i].setNew(false);
				else
					loan[i].setNew(true);

				paramName = "loans401k-" + (i + 1) + "-initialPrincipal";
				// initialPrincipal is required only for a new loan; for an existing loan without
				// it, setInitialPrincipal is simply not called.
				if (loan[i].isNew())
					paramVal = processNumericParam(paramName,queryMap,true);
				else
					paramVal = processNumericParam(paramName,queryMap,false);
				if (!paramVal.equals(""))
					loan[i].setInitialPrincipal(Double.parseDouble(paramVal));

				person.addLoan401k(loan[i]);
			} //accept loan only if payment is present
		}

		// Each Pct input is scaled by 0.01; for example annualStdDevPct "14.2" becomes 0.142.
		paramName = "expectedReturnPct";
		paramVal = processNumericParam(paramName,queryMap,true);
		double expectedReturn = 0.01 * Double.parseDouble(paramVal);

		paramName = "annualStdDevPct";
		paramVal = processNumericParam(paramName,queryMap,true);
		double annualStdDev = 0.01 * Double.parseDouble(paramVal);

		paramName = "portfEquityRatioPct";
		paramVal = processNumericParam(paramName,queryMap,true);
		double portfEquityRatio = 0.01 * Double.parseDouble(paramVal);

		//create engine, configure by setting values to it, and run
		//calculator
		MLRetirementEngine engine = new MLRetirementEngine();
		// All inputs are set on the engine before calculate, and the outputs below are read only
		// after it has run.
		engine.setPerson(person);
		engine.setAnnualStdDev(annualStdDev);
		engine.setExpectedReturn(expectedReturn);
		engine.setPortfEquityRatio(portfEquityRatio);
		engine.setRetirIncomeNeed(RetirementGlobals.getInstance().getDefaultRetirIncomeNeed());
		engine.calculate();

		//-----------------------------------------------
		//getting output        
		//put values of desired outputs in local variables 
		//this is to simplify the output/formatting section
		int stdSocSecAge = (int) RetirementUtil.getStdSocSecAge(engine.getPerson().getBirthYear());
		int socSecAge = engine.getPerson().getSocSecAge();
		double socSec = engine.getPerson().getSocSec();
		double currentPlanRetirementIncome = engine.getCurrentPlanRetirIncome();
		double targetNestEggAtRetir = engine.getTargetNestEggAtRetir();

		//----------------------------------------
		//for number formatting
		java.text.NumberFormat nf = java.text.NumberFormat.getInstance();
		// Every amount gets exactly two decimals plus the default locale's grouping: 1234.5 prints
		// as "1,234.50" in an English locale.
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		//-------------------------------------------------
		//assemble output                        

		StringBuffer out = new StringBuffer(50000);
		out.append("<h2>Initial State (Pre-goal setting)</h2>");

		out.append("<h2>INPUTS</h2>");
		out.append(formatInputs(queryMap));

		out.append("<h2>RESULTS</h2>");

		out.append("<h3>Social Security Age and Benefit</h3>\n");
		out.append("Normal Social Security Age for person born in " + engine.getPerson().getBirthYear() + " is " + stdSocSecAge + "\n<br>");
		out.append("Actual Social Security Age: " + socSecAge + "\n<br>");

		// Earnings of zero or less change only the label to a national average; the value printed
		// is the engine's either way.
		if (engine.getPerson().getEarnings() <= 0)
			out.append("Annual Social Security Benefit (natl. avrg.): " + nf.format(socSec) + "\n<br>");
		else
			out.append("Annual Social Security Benefit (estimate): " + nf.format(socSec) + "\n<br>");

		out.append("<h3>Retirement Income based on Current Situation</h3>\n");
		out.append("Projected income in retirement: $" + nf.format(currentPlanRetirementIncome) + "\n<br>");

		out.append("<h3>Nest egg needed at retirement</h3>\n");
		out.append("Nest egg needed at retirement to have desired income: $" + nf.format(targetNestEggAtRetir));

		//cash flow table
		out.append("<h3>Current Plan Cash Flow</h3>\n");
		out.append("\n<br>" + engine.getCurrentPlan().makeCashFlowHtmlTable());

		//engine internal state (debug details)
		out.append("<h3>Details of engine's internal state</h3>\n");
		out.append("<p>" + engine.toString("\n<br>"));
		return out.toString();

	}

	/**
	 * Compared with the pre-goal path, gender, earnings and retirIncomeNeed are required here. It
	 * also reads Social Security, other retirement income, taxable amounts and an optional spouse,
	 * and it reports the adjusted plan along with the current one.
	 */
	private String doGoalSetting(Map queryMap) throws CalculatorException, IOException
	{
		//read parameters from queryMap                 
		MLRetiree person = new MLRetiree();
		String paramName = "gender";
		// Unlike the pre-goal path, gender is required here, and a blank value throws
		// CalculatorException.
		String paramVal = processNumericParam(paramName,queryMap,true);
		person.setGender(Integer.parseInt(paramVal));

		paramName = "age";
		paramVal = processNumericParam(paramName,queryMap,true);
		person.setAge(Integer.parseInt(paramVal));

		paramName = "birthYear";
		paramVal = processNumericParam(paramName,queryMap,true);
		person.setBirthYear(Integer.parseInt(paramVal));

		paramName = "retirAge";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setRetirAge(Integer.parseInt(paramVal));

		paramName = "deathAge";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setDeathAge(Integer.parseInt(paramVal));

		paramName = "earnings";
		paramVal = processNumericParam(paramName,queryMap,true);
		person.setEarnings(Double.parseDouble(paramVal));

		// The optional overrides below are applied only when present; when blank, the setter is
		// not called and the MLRetiree keeps its own value.
		paramName = "socSec";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setSocSec(Double.parseDouble(paramVal));

		paramName = "socSecAge";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setSocSecAge(Integer.parseInt(paramVal));

		paramName = "otherRetInc";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setOtherRetInc(Double.parseDouble(paramVal));

		paramName = "otherRetIncAge";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setOtherRetIncAge(Integer.parseInt(paramVal));

		paramName = "taxDefAmt";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setTaxDefAmt(Double.parseDouble(paramVal));

		paramName = "taxDefAnnContrib";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setTaxDefAnnContrib(Double.parseDouble(paramVal));
		
		paramName = "taxableAmt";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setTaxableAmt(Double.parseDouble(paramVal));

		paramName = "taxableAnnContrib";
		paramVal = processNumericParam(paramName,queryMap,false);
		if (!paramVal.equals(""))
			person.setTaxableAnnContrib(Double.parseDouble(paramVal));

		//get loans' data         
		MLLoan401k[] loan = new MLLoan401k[5];
		for (int i = 0; i < loan.length; ++i)
		{

			paramName = "loans401k-" + (i + 1) + "-monthlyPayment";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals("")) //accept loan only if payment is present
			{
				loan[i] = new MLLoan401k();
				loan[i].setMonthlyPayment(Double.parseDouble(paramVal));

				paramName = "loans401k-" + (i + 1) + "-monthsRemaining";
				paramVal = processNumericParam(paramName,queryMap,true);
				loan[i].setMonthsRemaining(Integer.parseInt(paramVal));

				paramName = "loans401k-" + (i + 1) + "-interestRatePct";
				paramVal = processNumericParam(paramName,queryMap,true);
				double loanInterestRate = 0.01 * Double.parseDouble(paramVal);
				loan[i].setInterestRate(loanInterestRate);

				paramName = "loans401k-" + (i + 1) + "-isNew";
				paramVal = (String) queryMap.get(paramName);
				if (paramVal == null || paramVal.length() <= 0)
					loan[i].setNew(false);
				else
					loan[i].setNew(true);

				paramName = "loans401k-" + (i + 1) + "-initialPrincipal";
				if (loan[i].isNew())
					paramVal = processNumericParam(paramName,queryMap,true);
				else
					paramVal = processNumericParam(paramName,queryMap,false);
				if (!paramVal.equals(""))
					loan[i].setInitialPrincipal(Double.parseDouble(paramVal));

				person.addLoan401k(loan[i]);
			} //accept loan only if payment is present
		}

		//get spouse's data         
		MLRetiree spouse = null;
		// A spouse is built only when ageSpouse is non-blank. genderSpouse, birthYearSpouse and
		// earningsSpouse then become required, so giving ageSpouse alone throws
		// CalculatorException for genderSpouse. Otherwise spouse stays null and null is passed to
		// setSpouse.
		if (queryMap.get("ageSpouse") != null && ((String) queryMap.get("ageSpouse")).trim().length() > 0)
		{
			spouse = new MLRetiree();

			//-----------------------------------------------------------
			//extract all values from queryMap
			paramName = "genderSpouse";
			paramVal = processNumericParam(paramName,queryMap,true);
			spouse.setGender(Integer.parseInt(paramVal));

			paramName = "ageSpouse";
			paramVal = processNumericParam(paramName,queryMap,true);
			spouse.setAge(Integer.parseInt(paramVal));

			paramName = "birthYearSpouse";
			paramVal = processNumericParam(paramName,queryMap,true);
			spouse.setBirthYear(Integer.parseInt(paramVal));

			paramName = "retirAgeSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setRetirAge(Integer.parseInt(paramVal));

			paramName = "deathAgeSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setDeathAge(Integer.parseInt(paramVal));

			paramName = "earningsSpouse";
			paramVal = processNumericParam(paramName,queryMap,true);
			spouse.setEarnings(Double.parseDouble(paramVal));

			paramName = "socSecSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setSocSec(Double.parseDouble(paramVal));

			paramName = "socSecAgeSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setSocSecAge(Integer.parseInt(paramVal));

			paramName = "otherRetIncSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setOtherRetInc(Double.parseDouble(paramVal));

			paramName = "otherRetIncAgeSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setOtherRetIncAge(Integer.parseInt(paramVal));

			paramName = "taxDefAmtSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setTaxDefAmt(Double.parseDouble(paramVal));

			paramName = "taxDefAnnContribSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setTaxDefAnnContrib(Double.parseDouble(paramVal));

			paramName = "taxableAmtSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setTaxableAmt(Double.parseDouble(paramVal));

			paramName = "taxableAnnContribSpouse";
			paramVal = processNumericParam(paramName,queryMap,false);
			if (!paramVal.equals(""))
				spouse.setTaxableAnnContrib(Double.parseDouble(paramVal));

		}

		paramName = "expectedReturnPct";
		paramVal = processNumericParam(paramName,queryMap,true);
		double expectedReturn = 0.01 * Double.parseDouble(paramVal);

		paramName = "annualStdDevPct";
		paramVal = processNumericParam(paramName,queryMap,true);
		double annualStdDev = 0.01 * Double.parseDouble(paramVal);

		paramName = "portfEquityRatioPct";
		paramVal = processNumericParam(paramName,queryMap,true);
		double portfEquityRatio = 0.01 * Double.parseDouble(paramVal);

		paramName = "retirIncomeNeed";
		paramVal = processNumericParam(paramName,queryMap,true);
		// retirIncomeNeed is used as given and not scaled by 0.01, unlike the Pct fields.
		double retirIncomeNeed = Double.parseDouble(paramVal);

		//create engine, configure by setting values to it, and run
		//calculator
		MLRetirementEngine engine = new MLRetirementEngine();
		// Goal setting calls setInitialState(false) explicitly; the pre-goal path does not call
		// it.
		engine.setInitialState(false);
		engine.setPerson(person);
		engine.setSpouse(spouse);
		engine.setAnnualStdDev(annualStdDev);
		engine.setExpectedReturn(expectedReturn);
		engine.setPortfEquityRatio(portfEquityRatio);
		engine.setRetirIncomeNeed(retirIncomeNeed);
		engine.calculate();

		//----------------------------------------
		//getting output
		//put values of desired outputs in local variables 
		//this is to simplify the output/formatting section
		int stdSocSecAge = (int) RetirementUtil.getStdSocSecAge(engine.getPerson().getBirthYear());
		int stdSocSecAgeSpouse = (int) RetirementUtil.getStdSocSecAge(engine.getSpouse().getBirthYear());
		int socSecAge = engine.getPerson().getSocSecAge();
		int socSecAgeSpouse = engine.getSpouse().getSocSecAge();
		double socSec = engine.getPerson().getSocSec();
		double socSecSpouse = engine.getSpouse().getSocSec();
		double currentPlanRetirementIncome = engine.getCurrentPlanRetirIncome();
		// Converts the fraction to percent, so a ratio of 0.06 becomes 6.0 and prints as "6.00%".
		double taxDefContribRatioPct = 100 * engine.getPerson().getTaxDefContribRatio();
		double taxDefContribRatioPctSpouse = 100 * engine.getSpouse().getTaxDefContribRatio();

		double targetNestEggAtRetir = engine.getTargetNestEggAtRetir();

		//optimization result: 0 = none done, 1 = optimized, -1 = goal exceeded
		int contribOptimCode = engine.getContribRatioOptimResultCode();
		// Only OPTIMIZATION_SUCCESS and GOAL_ALWAYS_EXCEEDED get past this check. Any other code
		// becomes a CalculatorException, which batch mode files under a "calc_exception" name and
		// the servlet prints with its error code.
		if (contribOptimCode == MLRetirementPlan.NO_OPTIMIZATION_PERFORMED)
			throw new CalculatorException("No optimization performed during plan adjustment.");
		else if (contribOptimCode != MLRetirementPlan.OPTIMIZATION_SUCCESS
				&& contribOptimCode != MLRetirementPlan.GOAL_ALWAYS_EXCEEDED)
			throw new CalculatorException("Invalid optimization code");

		// The adjusted figures come from the adjusted plan and apply to the person only.
		double adjustedTaxDefAnnContrib = engine.getAdjustedPlan().getAdjustedTaxDefAnnContrib();
		double adjustedTaxDefContribRatioPct = 100 * engine.getAdjustedPlan().getAdjustedTaxDefContribRatio();

		java.text.NumberFormat nf = java.text.NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);

		StringBuffer out = new StringBuffer(50000);
		out.append("<h2>Goal setting state</h2>");
		out.append("<h2>INPUTS</h2>");
		out.append(formatInputs(queryMap));
		out.append("<h2>RESULTS</h2>");

		out.append("<h3>Social Security Age and Benefit</h3>\n");
		out.append("Normal Social Security Age for person born in " + engine.getPerson().getBirthYear() + " is " + stdSocSecAge + "\n<br>");
		out.append("Actual Social Security Age: " + socSecAge + "\n<br>");
		if (engine.getPerson().getEarnings() <= 0)
			out.append("Annual Social Security Benefit (natl. avrg.): " + nf.format(socSec) + "\n<br>");
		else
			out.append("Annual Social Security Benefit (estimate): $" + nf.format(socSec) + "\n<br>");

		// The spouse lines need both a supplied spouse and isMarried on the engine's person, read
		// after calculate.
		if (spouse != null && engine.getPerson().isMarried())
		{
			out.append("Normal Social Security Age for spouse born in " + engine.getSpouse().getBirthYear() + " is " + stdSocSecAgeSpouse + "\n<br>");
			out.append("Spouse's Actual Social Security Age: " + socSecAgeSpouse + "\n<br>");
			if (engine.getSpouse().getEarnings() <= 0)
				out.append("Spouse's Annual Social Security Benefit (natl. avrg.): " + nf.format(socSecSpouse) + "\n<br>");
			else
				out.append("Spouse's Annual Social Security Benefit (estimate): $" + nf.format(socSecSpouse) + "\n<br>");
		}

		out.append("<h3>Contribution Percent</h3>\n");

		out.append("Pct of earnings person contributes to tax deferred accts: " + nf.format(taxDefContribRatioPct) + "%\n<br>");

		if (spouse != null && engine.getPerson().isMarried())
			out.append("Pct of earnings spouse contributes to tax deferred accts: " + nf.format(taxDefContribRatioPctSpouse) + "%\n<br>");

		out.append("<h3>Retirement Income based on Current Situation</h3>\n");
		out.append("Projected income in retirement: $" + nf.format(currentPlanRetirementIncome) + "\n<br>");

		out.append("<h3>Nest egg needed at retirement</h3>\n");
		out.append("Nest egg needed at retirement to have desired income: $" + nf.format(targetNestEggAtRetir));

		out.append("<h3>Actions (adjustments) needed to have desired retirement income</h3>\n");

		out.append("(Note: All contribution adjustments are for person only; spouse's contributions, if any, are not adjusted.)<p>");
		// Both accepted codes print the adjusted contribution; they differ only in the wording,
		// and the exceeded case adds a lead-in line.
		if (contribOptimCode == MLRetirementPlan.OPTIMIZATION_SUCCESS)
		{
			out.append("Person's tax deferred annual contribution needed to reach goal: $" + nf.format(adjustedTaxDefAnnContrib) + "\n<br>");
			out.append("Person's tax deferred annual contribution needed to reach goal as pct of earnings: " + nf.format(adjustedTaxDefContribRatioPct) + "%\n<br>");
		}
		else if (contribOptimCode == MLRetirementPlan.GOAL_ALWAYS_EXCEEDED)
		{
			out.append("Goal exceeded even if no more tax deferred contributions are made\n<br>");
			out.append("Person's adjusted tax deferred annual contribution: $" + nf.format(adjustedTaxDefAnnContrib) + "\n<br>");
			out.append("Person's adjusted tax deferred annual contribution as pct of earnings: " + nf.format(adjustedTaxDefContribRatioPct) + "%\n<br>");
		}

		out.append("<h3>Current Plan Cash Flow</h3>\n");
		out.append("\n<br>" + engine.getCurrentPlan().makeCashFlowHtmlTable());

		out.append("<h3>Adjusted Plan Cash Flow</h3>\n");
		// The adjusted plan's table follows the current plan's so the two cash flows can be
		// compared.
		out.append("\n<br>" + engine.getAdjustedPlan().makeCashFlowHtmlTable());

		out.append("<h3>Details of engine's internal state</h3>\n");
		out.append("<p>" + engine.toString("\n<br>"));

		return out.toString();
	} 
	
	/**
	 * Returns the trimmed value, or "" when the parameter is absent or blank; callers test for ""
	 * to skip optional fields. A blank required value throws CalculatorException naming it, for
	 * example "'age' must be specified.". The value is not checked to be numeric, so text such as
	 * "abc" fails later in the caller's parseInt or parseDouble.
	 */
	String processNumericParam(String paramName, Map queryMap, boolean required) throws CalculatorException, NumberFormatException
	{
		String paramVal = (String)queryMap.get(paramName);
		if (paramVal != null)
			paramVal = paramVal.trim();
		else 
			paramVal = "";
		if (paramVal.equals(""))
		{
			if (required)
				throw new CalculatorException("'" + paramName + "' must be specified.");
			return "";
		}
		return paramVal;
	}
	
} //end of class
