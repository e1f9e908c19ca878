/*
 * Holds one year of a retirement projection for a retiree and a spouse: calendar year, both ages,
 * nest egg at the start and end of the year, earnings, contributions, 401k loan repayments,
 * retirement income, the year's deficit and the amount drawn from the nest egg. The fields have
 * package access, so code in this package fills them in directly, and the public getters are the
 * only read path from outside it. clearBalances zeroes the money fields between uses. toMap and
 * toHtmlTableRow render the same values, and the HTML row follows the same 23-column order as
 * makeHtmlTableHeadRow. Both show an age equal to MLRetiree.DEAD as a dash, and both print money
 * as whole units with the default locale's grouping.
 */
package com.zentetec.retirement.manulife;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * No field is computed here: each value is only as current as the last assignment made by code in
 * this package.
 */
public class MLRetirementPlanYear implements Serializable
{
	/**
	 * The two ages can hold the sentinel MLRetiree.DEAD, which every renderer below prints as "-"
	 * instead of the number.
	 */
	int calendYear;
	int age;
	int spouseAge;
	
	double nestEgg;
	/**
	 * The header labels this as the year-end balance after loan repayment and the year's growth,
	 * so it can differ from nestEgg even when nothing is withdrawn.
	 */
	double nestEggYE;
	
	double earnings;
	double spEarnings;
	double taxDefContrib;
	double spTaxDefContrib;
	double taxableContrib;
	double spTaxableContrib;
	double repaidOn401kLoans;
	double spRepaidOn401kLoans;
	
	double socSec;
	double spSocSec;
	/**
	 * Each per-person base income is never stored; it is derived at render time as socSec plus
	 * otherRetInc for that person.
	 */
	double otherRetInc;		//other retirement income except social security
	double spOtherRetInc;
	/**
	 * This total is assigned from outside rather than summed here, so it need not equal the two
	 * base incomes plus earnings.
	 */
	double totalBaseIncome;

	/**
	 * The header labels these as the year's shortfall, the amount withdrawn from the nest egg, and
	 * total income including that withdrawal.
	 */
	double takenFromNestEgg;
	double deficit;
	double totalIncomePlus;

	
	
	public MLRetirementPlanYear() {
	}

	
	
	/*------------------------------------------------------------------*/
	/*  GETTERS
	 */
	public int getCalendYear() {
		return calendYear;
	}

	public int getAge() {
		return age;
	}

	public int getSpouseAge() {
		return spouseAge;
	}

	public double getNestEgg() {
		return nestEgg;
	}

	public double getNestEggYE() {
		return nestEggYE;
	}

	public double getEarnings() {
		return earnings;
	}

	public double getSpEarnings() {
		return spEarnings;
	}

	public double getTaxDefContrib() {
		return taxDefContrib;
	}

	public double getSpTaxDefContrib() {
		return spTaxDefContrib;
	}

	public double getTaxableContrib() {
		return taxableContrib;
	}

	public double getSpTaxableContrib() {
		return spTaxableContrib;
	}

	public double getRepaidOn401kLoans() {
		return repaidOn401kLoans;
	}

	public double getSpRepaidOn401kLoans() {
		return spRepaidOn401kLoans;
	}

	public double getSocSec() {
		return socSec;
	}

	public double getSpSocSec() {
		return spSocSec;
	}

	public double getOtherRetInc() {
		return otherRetInc;
	}

	public double getSpOtherRetInc() {
		return spOtherRetInc;
	}

	public double getTotalBaseIncome() {
		return totalBaseIncome;
	}

	public double getTakenFromNestEgg() {
		return takenFromNestEgg;
	}

	public double getDeficit() {
		return deficit;
	}

	public double getTotalIncomePlus() {
		return totalIncomePlus;
	}
	
	/*  GETTERS
	/*------------------------------------------------------------------*/



	
/*------------------------------------------------------------------*/
/*  HTML & LOGGING
 */
 	void clearBalances() {
		// Only money fields are reset; calendYear, age and spouseAge keep their values, so a
		// caller reusing the object must set those itself.
		nestEgg = 0;
		nestEggYE = 0;

		earnings = 0;
		spEarnings = 0;
		taxDefContrib = 0;
		spTaxDefContrib = 0;
		taxableContrib = 0;
		spTaxableContrib = 0;
		repaidOn401kLoans = 0;
		spRepaidOn401kLoans = 0;
		
		socSec = 0;
		spSocSec = 0;
		otherRetInc = 0;
		spOtherRetInc = 0;
		totalBaseIncome = 0;
		
		takenFromNestEgg = 0;
		
		deficit = 0;
		totalIncomePlus = 0;
	}
	
	public Map toMap()
	{
  	NumberFormat nf = NumberFormat.getInstance();
  	nf.setMaximumFractionDigits(0);
  	// The raw map holds 23 String values keyed by field name; the key set matches the getters
  	// except for the two derived base-income keys.
  	Map yr = new HashMap(20);
      
      yr.put("calendYear", String.valueOf(calendYear));

      // Comparing against the DEAD sentinel lets a template show a dash for a year in which that
      // person is no longer alive.
      if (age == MLRetiree.DEAD)
      	yr.put("age", "-");
      else
      	yr.put("age", String.valueOf(age));

      if (spouseAge == MLRetiree.DEAD)
      	yr.put("spouseAge", "-");
      else
      	yr.put("spouseAge", String.valueOf(spouseAge));
      
      yr.put("nestEgg", nf.format((long)nestEgg));
      yr.put("nestEggYE", nf.format((long)nestEggYE));
      
      yr.put("earnings", nf.format((long)earnings));
      yr.put("spEarnings", nf.format((long)spEarnings));
      yr.put("taxDefContrib", nf.format((long)taxDefContrib));
      yr.put("spTaxDefContrib", nf.format((long)spTaxDefContrib));
      yr.put("taxableContrib", nf.format((long)taxableContrib));
      yr.put("spTaxableContrib", nf.format((long)spTaxableContrib));
      yr.put("repaidOn401kLoans", nf.format((long)repaidOn401kLoans));
      yr.put("spRepaidOn401kLoans", nf.format((long)spRepaidOn401kLoans));
      
      yr.put("socSec", nf.format((long)socSec));
      yr.put("spSocSec", nf.format((long)spSocSec));
      yr.put("otherRetInc", nf.format((long)otherRetInc));
      yr.put("spOtherRetInc", nf.format((long)spOtherRetInc));
      // The two amounts are added before the cast, so their fractions combine: 18000.6 plus 6500.6
      // gives 24501.2, shown as 24,501, where truncating each one first would show 24,500.
      yr.put("baseRetirIncome", nf.format((long)(socSec + otherRetInc)));
      yr.put("spBaseRetirIncome", nf.format((long)(spSocSec + spOtherRetInc)));
      yr.put("totalBaseIncome", nf.format((long)totalBaseIncome));
      
      yr.put("deficit", nf.format((long)deficit));
      yr.put("takenFromNestEgg", nf.format((long)takenFromNestEgg));
      yr.put("totalIncomePlus", nf.format((long)totalIncomePlus));
      
      return yr;
	}



	/**
	 * This is static because it needs no year's data; its cell order must stay in step with
	 * toHtmlTableRow, or the values would sit under the wrong headings.
	 */
	public static String makeHtmlTableHeadRow()
	{
		StringBuffer htmlOut = new StringBuffer(2048);
		String tr = "<tr>";
		String endTr = "</tr>";
		// Each cell wraps its text in nested font tags for size 1 and Arial, and endTd closes both
		// before the cell.
		String td = "<td><font size=1><font face=Arial>";
		String endTd = "</font></font></td>";
		
		htmlOut.append(tr);
		
		htmlOut.append(	td
												+	"Year"
												+ endTd);
		
		htmlOut.append(	td
												+	"Age"
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Age"
												+ endTd);
		
		htmlOut.append(	td
												+	"Nest Egg"
												+ endTd);
		htmlOut.append(	td
												+	"Nest Egg (year end - after loan repayment and year's growth)"
												+ endTd);
		
		htmlOut.append(	td
												+	"Earnings"
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Earnings"
												+ endTd);
		htmlOut.append(	td
												+	"Tax Deferred Contrib"
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Tax Deferred Contrib"
												+ endTd);
		htmlOut.append(	td
												+	"Taxable Contrib"
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Taxable Contrib"
												+ endTd);
		htmlOut.append(	td
												+	"Repaid on 401k Loans"
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Repaid on 401k Loans"
												+ endTd);
		htmlOut.append(	td
												+	"Social Security"
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Social Security"
												+ endTd);
		htmlOut.append(	td
												+	"Other Retir Income (other than soc sec)"
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Other Retir Income (other than soc sec)"
												+ endTd);
		htmlOut.append(	td
												+	"Base Retir Income"	//	(soc sec + other retir income)
												+ endTd);
		htmlOut.append(	td
												+	"Spouse Base Retir Income"
												+ endTd);
		htmlOut.append(	td
												+	"Total Base Income (total income excl. what's taken from nest egg)"
												+ endTd);
		htmlOut.append(	td
												+	"Deficit (for this year)"
												+ endTd);
		htmlOut.append(	td
												+	"Taken from Nest Egg (this year)"
												+ endTd);
		htmlOut.append(	td
												+	"Total Income Plus (total income incl. what's taken from nest egg"
												+ endTd);

		
		htmlOut.append(endTr);
		
		
		return htmlOut.toString();
	}
	
	
	/**
	 * Builds one table row for this year, with cells in the same order as the header row, using
	 * the same truncation and grouping as toMap.
	 */
	public String toHtmlTableRow()
	{
  	NumberFormat nf = NumberFormat.getInstance();
  	nf.setMaximumFractionDigits(0);
		StringBuffer htmlOut = new StringBuffer(2048);
		String tr = "<tr>";
		String endTr = "</tr>";
		String td = "<td><font size=1><font face=Arial>";
		String endTd = "</font></font></td>";
		
		htmlOut.append(tr);

		htmlOut.append(	td
												+	String.valueOf(calendYear)
												+ endTd);
		
		// As in toMap, the DEAD sentinel becomes "-" so that each row still has exactly one cell
		// per header column.
		if (age == MLRetiree.DEAD)
			htmlOut.append(	td
													+	"-"
													+ endTd);
		else
			htmlOut.append(	td
													+	String.valueOf(age)
													+ endTd);
		if (spouseAge == MLRetiree.DEAD)
			htmlOut.append(	td
													+	"-"
													+ endTd);
		else
			htmlOut.append(	td
													+	String.valueOf(spouseAge)
													+ endTd);
		
		htmlOut.append(	td
												+	nf.format((long)nestEgg)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)nestEggYE)
												+ endTd);
		
		htmlOut.append(	td
												+	nf.format((long)earnings)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)spEarnings)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)taxDefContrib)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)spTaxDefContrib)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)taxableContrib)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)spTaxableContrib)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)repaidOn401kLoans)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)spRepaidOn401kLoans)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)socSec)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)spSocSec)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)otherRetInc)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)spOtherRetInc)
												+ endTd);
		// This derives the base income in the same way as toMap, summing before truncation, so the
		// map and the HTML show the same figure.
		htmlOut.append(	td
												+	nf.format((long)(socSec + otherRetInc))
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)(spSocSec + spOtherRetInc))
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)totalBaseIncome)
												+ endTd);


		htmlOut.append(	td
												+	nf.format((long)deficit)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)takenFromNestEgg)
												+ endTd);
		htmlOut.append(	td
												+	nf.format((long)totalIncomePlus)
												+ endTd);
		
		// The returned string holds only this year's tr element; the caller puts the header row
		// and all the year rows inside its own table element.
		htmlOut.append(endTr);
		
		return htmlOut.toString();
	}

/*  HTML & LOGGING
/*------------------------------------------------------------------*/

}
