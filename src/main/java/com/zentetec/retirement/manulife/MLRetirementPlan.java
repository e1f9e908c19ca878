package com.zentetec.retirement.manulife;

import com.zentetec.calculator.CalculatorException;
import com.zentetec.retirement.RetirementGlobals;
import com.zentetec.retirement.RetirementUtil;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A retirement plan based on a set of annual 
 * cash flows and key assumptions:
 * inflation, growth rate (real), equity allocation percentage, etc.
 */
public class MLRetirementPlan implements Serializable 
{	
	public static final double MAX_GROWTH_RATE = 10;
	
	private static final String errPrefix = "MLRetirementPlan:";
	
	public static final int OPTIMIZATION_SUCCESS = 1; // success
	public static final int NO_OPTIMIZATION_PERFORMED = 0; // not attempted
	public static final int GOAL_ALWAYS_EXCEEDED = -1; 
			// projected balance exceeds the amount left to heirs goal
			// even without tax deferred contributions
	public static final int GOAL_NOT_REACHED_UNLESS_CONTRIBS_EXCEED_EARNINGS = -2;  

	// Global balances
	private int curYear;
	private int totalYears;
	private int retirYear;
	private int retirYearIndex;  // 0-based index for retirement year in planYears.
	private int deficitAge;
	private int spouseDeficitAge;
	private int deficitYear;
	
	private double inflation;
	private double realGrowthRate;
	private double annuityGrowthFactor;
	private double taxAcctGrowthTaxFactor;
	
	private MLRetiree person;
	private MLRetiree personClone;
	
	private MLRetiree spouse;
	private MLRetiree spouseClone;
	
	private double retirIncomeNeed;  // regular need before any adjustments
	private double amtLeftToHeirsGoal;
	private double projBalance;

	private MLRetirementPlanYear planYears[];

	// Optimization variables.  
	private double retirIncomeNeedOptimAdj;
	private double adjustedTaxDefContribRatio;
	private boolean limitContribToEarnings;
	

	// Constructor
	// --------------------------------------------------------------------------
	public MLRetirementPlan(MLRetiree person, MLRetiree spouse, 
						double realGrowthRate, 
						double portfEquityRatio,
						double retirIncomeNeed) throws CalculatorException
	{
		if (person == null) {
			throw new CalculatorException(errPrefix + "UNDEF_PERSON", 
					"Person member variable not set.");
		}
		else if (!person.isInitialized()) {
			throw new CalculatorException(errPrefix + "INVALID_STATE_PERSON", 
					"Invalid state of Person.");
		}
		
		if (spouse == null) {
			throw new CalculatorException(errPrefix + "UNDEF_SPOUSE", 
					"Spouse member variable not set.");
		}
		else if (person.isMarried() && !spouse.isInitialized()) {
			// When not married the spouse only has to be non-null; its values are still added to
			// nest egg and taxable contributions.
			throw new CalculatorException(errPrefix + "INVALID_STATE_SPOUSE", 
					"Invalid state of Spouse.");
		}
		
		// make copies of person/spouse that will be annualized
		this.person = (MLRetiree)person.clone();
		// The working copies are changed by calculate (earnings, contributions, other income,
		// loans); the clones below keep the entered values.
		this.spouse = (MLRetiree)spouse.clone();
		
		// copies holding the originally entered values; the working copies
		// are restored from these after each calculation.
		personClone = (MLRetiree)person.clone();
		spouseClone = (MLRetiree)spouse.clone();
		
		// Taken from the system clock, so the year grid and retirement index depend on the run
		// date.
		curYear = Calendar.getInstance().get(Calendar.YEAR);
		
		if (person.married && person.deathYear < spouse.deathYear) {
			// The plan runs from this year until the later death of a married couple, with both
			// ends included. Example: age 60, death age 90 gives 31 years.
			totalYears = spouse.deathAge - spouse.age + 1;
		} else {
			totalYears = person.deathAge - person.age + 1;
		}
		
		retirYear = person.retirYear;
		
		if (person.married && spouse.retirYear < person.retirYear) {
			retirYear = spouse.retirYear;
		}
		
		// Index of the retirement year in planYears, where planYears[i] is year curYear + i; 0
		// means retiring this year.
		retirYearIndex = retirYear - curYear;
		
		this.retirIncomeNeed = retirIncomeNeed;
		this.amtLeftToHeirsGoal = 0;
		
		inflation = RetirementGlobals.getInstance().getInflation();		
		this.realGrowthRate = realGrowthRate;
		annuityGrowthFactor = 1 + RetirementGlobals.getInstance().getInflationAdjAnnuityReturn();
		
		// portfEquityRatio between 0 and 1
		double stockSaleTaxRate = RetirementGlobals.getInstance().getCapitalGainsTaxRate();
		double annualTurnover = RetirementGlobals.getInstance().getEquityTurnoverRate();
		double incomeTaxRate = RetirementGlobals.getInstance().getIncomeTaxRate();
		// Bonds are taxed yearly at the income rate; equities only on the turned-over part at the
		// capital gains rate. Example: equity 0.6, income tax 0.3, gains tax 0.15, turnover 0.5
		// gives 0.4 * 0.3 + 0.6 * 0.15 * 0.5 = 0.165, so the factor is 0.835.
		double taxAcctGrowthTaxRate = (1 - portfEquityRatio) * incomeTaxRate +
											portfEquityRatio * stockSaleTaxRate * annualTurnover;
		taxAcctGrowthTaxFactor = 1 - taxAcctGrowthTaxRate;
		
		limitContribToEarnings = false;
	}
	

	// Access methods
	// ---------------------------------------------------------------------------
	public int getDeficitAge()
	{
		return deficitAge;
	}
	
	public int getSpouseDeficitAge()
	{
		return spouseDeficitAge;
	}

	public int getDeficitYear()
	{
		return deficitYear;
	}
	
	public int getYearsUntilRetire()
	{
		return retirYearIndex;
	}
	
	public int getRetirYear()
	{
		return retirYear;
	}
	
	public int getFinalYear()
	{
		return curYear + totalYears - 1;
	}
	
	public int getTotalYears()
	{
		return totalYears;
	}
	
	public double getRetirIncomeNeed()
	{
		return retirIncomeNeed;
	}
	
	public double getAmountLeftToHeirs()
	{		
		// A negative balance stands for unmet need, so heirs receive 0.
		return (projBalance < 0) ? 0 : projBalance;
	}
	
	public double getProjBalance()
	{
		return projBalance;
	}
	
	public double getAmtLeftToHeirsGoal()
	{
		return amtLeftToHeirsGoal;
	}
	
	public double getNestEggAtRetir()
	{
		if (retirYearIndex == 0) {
			return getInitNestEgg();
		}
		// The nest egg at retirement is the year-end balance of the last working year.
		return planYears[retirYearIndex - 1].nestEggYE;
	}

	public double getInitNestEgg()
	{
		return person.taxDefAmt + spouse.taxDefAmt + person.taxableAmt + spouse.taxableAmt;
	}

	public double getInitTaxAcctNestEgg()
	{
		return person.taxableAmt + spouse.taxableAmt;
	}
	
	public MLRetiree getPersonClone() 
	{
		return (MLRetiree)personClone.clone();
	}
	
	public MLRetiree getSpouseClone() 
	{
		return (MLRetiree)spouseClone.clone();
	}
		
	public MLRetiree getPerson() 
	{
		return (MLRetiree)person.clone();
	}
	
	public MLRetiree getSpouse() 
	{
		return (MLRetiree)spouse.clone();
	}
	
	public boolean spouseRetiresFirst()
	{
		return person.married && (spouse.retirYear < person.retirYear);
	}
	
	public double getRealGrowthRate()
	{
		return realGrowthRate;
	}
	
	public void setRealGrowthRate(double realGrowthRate)
	{
		this.realGrowthRate = realGrowthRate;
	}
	
	public double getRetirIncomeNeedOptimAdj()
	{
		return retirIncomeNeedOptimAdj;
	}
	
	public boolean getLimitContribToEarnings()
	{
		return limitContribToEarnings;
	}

	public void setLimitContribToEarnings(boolean limitContribToEarnings)
	{
		this.limitContribToEarnings = limitContribToEarnings;
	}
	
	public double getAdjustedTaxDefContribRatio()
	{
		return adjustedTaxDefContribRatio;
	}
	
	public double getAdjustedTaxDefAnnContrib()
	{
		// Uses the entered earnings, not the earnings grown during the projection.
		return personClone.earnings * adjustedTaxDefContribRatio;
	}
	
	public double getRetirIncomeFinalYear()
	{
		// Sentinel returned when calculate has not run or retirement falls beyond the last plan
		// year.
		if (planYears == null || planYears.length < retirYearIndex+1) {
			return RetirementGlobals.UNDEF_DOUBLE;
		}
				
		return planYears[planYears.length-1].totalIncomePlus;
	}

	
	public double getRetirIncomeMax()
	{
		if (planYears == null || planYears.length < retirYearIndex+1) {
			return RetirementGlobals.UNDEF_DOUBLE;
		}
		
		double max = planYears[retirYearIndex].totalIncomePlus;
		for (int i=retirYearIndex; i < planYears.length; i++) {
			if (planYears[i].totalIncomePlus > max) {
				max = planYears[i].totalIncomePlus;
			}
		}
		
		return max;
	}
	
	public double getRetirIncomeMin()
	{
		if (planYears == null || planYears.length < retirYearIndex+1) {
			return RetirementGlobals.UNDEF_DOUBLE;
		}
		
		// initialize min with income of first year in retirement
		double min = planYears[retirYearIndex].totalIncomePlus;
		for (int i=retirYearIndex; i < planYears.length; i++) {
			if (planYears[i].totalIncomePlus < min) {
				min = planYears[i].totalIncomePlus;
			}
		}
		
		return min;
	}
	
	public MLRetirementPlanYear[] getPlanYears()
	{
		return planYears;
	}

	// reset all optimizations to zero.
	public void clearOptimizations()
	{
		retirIncomeNeedOptimAdj = 0;
		adjustedTaxDefContribRatio = 0;
	}

	/**
	 * Main calculation method in this class.<p> 
	 * <pre>
	 * Projects the annual cash flows from the initial nest egg and:
	 * 1. earnings and contributions
	 * 2. socsec payments
	 * 3. other retirement income
	 * During retirement, the part of the income need not covered by
	 * base income is taken from the nest egg.
	 * </pre>
	 * 
	 */
	public void calculate() throws CalculatorException
	{		
		// initializations
		projBalance = 0;
		// -2 means no deficit found yet; -1 is already used as the age of someone deceased, and
		// toString only reports values of 0 or more.
		deficitAge = MLRetiree.NO_DEFICIT_AGE;
		spouseDeficitAge = MLRetiree.NO_DEFICIT_AGE;
		// Balances must be zeroed first because base income and loan repayments are accumulated
		// with +=.
		clearPlanYearsArray();
				
		double nestEgg = getInitNestEgg();
		double taxAcctNestEgg = getInitTaxAcctNestEgg();
		// Taxable share of the nest egg, used to blend the two growth factors; forced to 0 when
		// the nest egg is zero or negative to avoid dividing by zero.
		double partOfNestEggOnTaxAcct = (nestEgg <= 0)? 0 : (taxAcctNestEgg / nestEgg);
		
		double investGrowthFactor = 1.0 + realGrowthRate;
		// Taxable growth: tax is taken from the nominal return, then inflation is removed to get
		// back to a real factor. Example: real 0.04, inflation 0.03, tax factor 0.8 gives 1 + 0.07
		// * 0.8 - 0.03 = 1.026, against 1.04 tax deferred.
		double taxInvestGrowthFactor = 1.0 + 
						(realGrowthRate + inflation) * taxAcctGrowthTaxFactor -
								inflation;
		
		// Main loop through all years of cash flow projection.
		for (int i = 0; i < totalYears; i++) {

			// Contributions, if person has not retired yet
			if (planYears[i].age == MLRetiree.DEAD) {
				// Age -1 marks a year after the person's death.
				planYears[i].earnings = 0;
			}
			else if (planYears[i].age < person.retirAge) {
				
				// without earnings, the entered contribution amount is used.
				if (person.earnings > 0) {
					// With earnings the contribution follows the ratio; without earnings the
					// entered amount is kept and grown yearly further below.
					person.taxDefAnnContrib = person.earnings * 
														person.taxDefContribRatio;
				}
				
				planYears[i].earnings = person.earnings;
				planYears[i].taxDefContrib = person.taxDefAnnContrib;
				
				nestEgg += planYears[i].taxDefContrib;	
			}
			else {
				planYears[i].earnings = 0;
			}
			
			if (person.married) {
				if (planYears[i].spouseAge == MLRetiree.DEAD) {
					planYears[i].spEarnings = 0;
				}
				else if (planYears[i].spouseAge < spouse.retirAge) {
					if (spouse.earnings > 0) {
						spouse.taxDefAnnContrib = 
								spouse.earnings * spouse.taxDefContribRatio;
					}
					planYears[i].spEarnings = spouse.earnings;
					planYears[i].spTaxDefContrib = spouse.taxDefAnnContrib;

					nestEgg += planYears[i].spTaxDefContrib;
				}
				else {
					planYears[i].spEarnings = 0;
				}
			}
			
			// Taxable contributions stop at the household retirement year (the earlier of the
			// two), not at each person's own retirement age.
			if (planYears[i].calendYear < retirYear) {
				planYears[i].taxableContrib = person.taxableAnnContrib;
				planYears[i].spTaxableContrib = spouse.taxableAnnContrib;
				nestEgg += person.taxableAnnContrib + spouse.taxableAnnContrib;
				taxAcctNestEgg += person.taxableAnnContrib + spouse.taxableAnnContrib;

				partOfNestEggOnTaxAcct = (nestEgg <= 0)? 0 : (taxAcctNestEgg / nestEgg);
			}
			
			// Social security, if age lower limit and claiming age have been met.
			if (planYears[i].age == MLRetiree.DEAD) {
				// After the person's death, the survivor receives that benefit scaled by the
				// survivor factor.
				planYears[i].socSec = person.socSec * person.socSecSurvivFactor;
			} 
			else if (planYears[i].age >= RetirementGlobals.getInstance().getMinSocSecAge() 
					&& planYears[i].age >= person.socSecAge) {
				planYears[i].socSec = person.socSec;
			} 
			else {
				planYears[i].socSec = 0;
			}
		
			if (person.married) {
				if (planYears[i].spouseAge == MLRetiree.DEAD) {
					planYears[i].spSocSec = spouse.socSec * spouse.socSecSurvivFactor;
				} 
				else if (planYears[i].spouseAge >= RetirementGlobals.getInstance().getMinSocSecAge()
						&& planYears[i].spouseAge >= spouse.socSecAge) {
					planYears[i].spSocSec = spouse.socSec;
				} 
				else {
					planYears[i].spSocSec = 0;
				}
			}
		
			// Other retirement income for person/spouse.
			if (planYears[i].age == MLRetiree.DEAD) {
				planYears[i].otherRetInc = person.otherRetInc * person.otherRetIncSurvivFactor;
			} 
			else if (planYears[i].age < person.otherRetIncAge) {
				planYears[i].otherRetInc = 0;
			} 
			else {
				planYears[i].otherRetInc = person.otherRetInc;
			}
			
			if (person.married) {
				if (planYears[i].spouseAge == MLRetiree.DEAD) {
					planYears[i].spOtherRetInc = spouse.otherRetInc * spouse.otherRetIncSurvivFactor;
				}
				else if (planYears[i].spouseAge < spouse.otherRetIncAge) {
					planYears[i].spOtherRetInc = 0;
				}
				else {
					planYears[i].spOtherRetInc = spouse.otherRetInc;
				}
			}
	
			// Base income components are: combined person and spose's earnings,
			// social security and other retirement income (e.g. pension).
			planYears[i].totalBaseIncome += planYears[i].earnings + planYears[i].spEarnings;
			planYears[i].totalBaseIncome += planYears[i].socSec + planYears[i].spSocSec;
			planYears[i].totalBaseIncome +=  planYears[i].otherRetInc + planYears[i].spOtherRetInc;
			
			// During retirement years, decide how much to take
			// out of nest egg depending on whether base income is sufficient.
			if (planYears[i].calendYear >= retirYear) {
				
				// deficit is amount by which income goal exceeds base income,
				// could be negative, positive or zero.
				double annualDeficit = 0;
				
				// The optimization adjustment is added to the regular need, so a negative
				// adjustment lowers what is withdrawn.
				if (   (annualDeficit = (retirIncomeNeed + retirIncomeNeedOptimAdj - 
								planYears[i].totalBaseIncome)) <= 0) 
				{
					// base income covers the need.
					if (nestEgg > 0) {
						// When the nest egg is zero or less, projBalance keeps the value from an
						// earlier year.
						projBalance = nestEgg;
					}
				}
				else // deficit
				{
					if (annualDeficit <= nestEgg) {
						
						// nest egg covers the deficit
						planYears[i].takenFromNestEgg = annualDeficit;
						nestEgg -= planYears[i].takenFromNestEgg;
						projBalance = nestEgg;
					} 
					else {  
						// nest egg is not enough: take all of it
						planYears[i].takenFromNestEgg = nestEgg;
						nestEgg -= planYears[i].takenFromNestEgg;
						projBalance = nestEgg;
						planYears[i].deficit =  annualDeficit - planYears[i].takenFromNestEgg;
						// projBalance is the emptied nest egg minus this year's shortfall; it is
						// not summed over years.
						projBalance -= planYears[i].deficit;
						
						// record the first year either person or spouse runs out of money.
						if (deficitAge == MLRetiree.NO_DEFICIT_AGE && spouseDeficitAge == MLRetiree.NO_DEFICIT_AGE) {
							
							// Only the first shortfall year is recorded, as the person's age while
							// alive, otherwise the surviving spouse's age.
							if (planYears[i].age != MLRetiree.DEAD) {
								deficitAge = planYears[i].age;
							}
							else {
								spouseDeficitAge = planYears[i].spouseAge;
							}
							
							deficitYear = planYears[i].calendYear;
						}
					}
				}
			}

			planYears[i].totalIncomePlus = planYears[i].totalBaseIncome + planYears[i].takenFromNestEgg;	
			// Balance after contributions and withdrawals but before growth and loan repayments;
			// nestEggYE holds the year-end value.
			planYears[i].nestEgg = nestEgg;
			
			// Let the money grow or yield annuity payments
			if (planYears[i].calendYear >= retirYear) {
				// From retirement on the whole nest egg grows at the annuity factor and the
				// taxable share stops being tracked.
				nestEgg *= annuityGrowthFactor;
			} else {
				// blend of tax deferred and taxable growth.
				nestEgg *=  (investGrowthFactor * (1 - partOfNestEggOnTaxAcct) + 
						taxInvestGrowthFactor * partOfNestEggOnTaxAcct);
				
				// fix taxAcctNestEgg for next year computations
				taxAcctNestEgg *= taxInvestGrowthFactor; 
			}

			// Earnings grow only while still working; without earnings,
			// the contribution amount grows instead.
			if ( (planYears[i].age != MLRetiree.DEAD)  && (planYears[i].age < person.retirAge) ) {
				if (person.earnings > 0) {
					person.earnings = 
						RetirementUtil.incrementAnnEarnings(person.earnings, planYears[i].age, true);
				} 
				else {
					// Without earnings, the fixed contribution grows in place of earnings.
					person.taxDefAnnContrib = 
						RetirementUtil.incrementAnnEarnings(person.taxDefAnnContrib, planYears[i].age, true);
				}
			}

			if ((planYears[i].spouseAge != MLRetiree.DEAD) && (planYears[i].spouseAge < spouse.retirAge)) {
				if (spouse.earnings > 0) {
					spouse.earnings = RetirementUtil.incrementAnnEarnings(spouse.earnings, 
																			planYears[i].spouseAge, true);
				}
				else {
					spouse.taxDefAnnContrib = RetirementUtil.incrementAnnEarnings(spouse.taxDefAnnContrib,
																			planYears[i].spouseAge, true);
				}
			}

			// Adjust other retirement income for the next year.
			person.otherRetInc *= person.otherRetIncAdjFactor;
			// Applied every year, before and after the income starts.
			spouse.otherRetInc *= spouse.otherRetIncAdjFactor;		
			
			// Repayments of 401k loans go back into the nest egg.
			// Before retirement a year of monthly payments is repaid,
			// once retired the rest is repaid in full.
			double repaidOn401kLoans = 0;
			double loanPaymInflAdjFactor = 1;
			// payments are discounted for inflation to the middle of the year.
			if (person.loans401k != null && person.loans401k.size() > 0) {
				// Discounts to mid-year in real terms. Example: inflation 0.03 in year 0 gives 1 /
				// 1.03^0.5, about 0.985.
				loanPaymInflAdjFactor = 1 / Math.pow(1 + inflation, (i + 0.5));
				for (int j=0; j < person.loans401k.size(); j++)	{
					MLLoan401k loan = (MLLoan401k)person.loans401k.get(j);
					if (loan.getMonthsRemaining() > 0) {
						
						if (planYears[i].age >= person.retirAge) {
							// repay the rest in full once retired
							planYears[i].repaidOn401kLoans += 
								loan.repayInFull() * loanPaymInflAdjFactor;
						}
						else {
							int monthsRepaid = loan.repayYear();
							planYears[i].repaidOn401kLoans += monthsRepaid * loan.getMonthlyPayment() * 
								loanPaymInflAdjFactor;
						}
					}
				}
			}
				
			if (person.married && 
					spouse.loans401k != null && spouse.loans401k.size() > 0) {
				loanPaymInflAdjFactor = 1 / Math.pow(1 + inflation, (i + 0.5));
				for (int j = 0; j < spouse.loans401k.size(); j++) {
					MLLoan401k loan = (MLLoan401k)spouse.loans401k.get(j);
					if (loan.getMonthsRemaining() > 0) {
						if (planYears[i].spouseAge >= spouse.retirAge) {
							// repay the rest in full once retired
							planYears[i].spRepaidOn401kLoans += 
								loan.repayInFull() * loanPaymInflAdjFactor;
						}
						else {
							int monthsRepaid = loan.repayYear();
							planYears[i].spRepaidOn401kLoans += monthsRepaid * loan.getMonthlyPayment() * 
							loanPaymInflAdjFactor;							
						}
					}
				}
			}
			
			repaidOn401kLoans = planYears[i].repaidOn401kLoans +
					planYears[i].spRepaidOn401kLoans;
			if (repaidOn401kLoans > 0) {
				// repaid money grows for half a year at the rate of
				// the current stage: nest egg or annuity.
				if (planYears[i].calendYear >= retirYear) {
					// Half a year of growth at the current stage. Example: factor 1.02 gives 1.01.
					repaidOn401kLoans *= 1 + 0.5 * (annuityGrowthFactor - 1);
				}
				else {
					repaidOn401kLoans *= 1 + 0.5 * (investGrowthFactor - 1);
				}
			}
			
			nestEgg += repaidOn401kLoans;
			// Year-end balance, used by getNestEggAtRetir.
			planYears[i].nestEggYE = nestEgg;
	
		}	// end years for-loop
		
		// restore person and spouse from the original values
		person = (MLRetiree)personClone.clone();
		// Resets the working copies so the next run starts from the entered values; the spouse is
		// reset even when not married, as its other income is still adjusted every year.
		spouse = (MLRetiree)spouseClone.clone();
	}

	// Determines the tax deferred contribution ratio of the person
	// that just reaches the amount left to heirs goal.
	//
	// Starts from a zero ratio and increases it step by step,
	// reducing the step each time the goal is passed.
	//
	// The spouse's contribution ratio is not optimized.
	/**
	 * 
	 * @return 1 if optimization is successful,
	 * 	-1 if the goal is exceeded even without tax deferred contributions,
	 * 	-2 if contributions are limited to earnings and the goal can't be
	 * 	reached without exceeding them.
	 * @throws CalculatorException 
	 */
	public int optimizeTaxDefContribRatio() throws CalculatorException
	{
		// check validity
		if (person.earnings <= 0) {
			throw new CalculatorException("INVALID_EARNINGS_OPTIM", 
						"To optimize contribution, earnings need to be specified.");
		}
		
		adjustedTaxDefContribRatio = 0;
			
		// Both ratios start at zero; only the person's ratio is stepped afterwards.
		person.taxDefContribRatio = spouse.taxDefContribRatio = adjustedTaxDefContribRatio;
		
		// do initial calculation to see how far off we are from goal
		calculate();
		
		// Already above the goal with no tax deferred contributions, so the ratio cannot be
		// lowered further.
		if (projBalance > amtLeftToHeirsGoal) {
			return GOAL_ALWAYS_EXCEEDED;
		}
		
		if (projBalance == amtLeftToHeirsGoal) {
			return OPTIMIZATION_SUCCESS;
		}
		
		// balance has to go up because contribution ratio will go up.
		int numCycles = 0;
		double step = 0.01;
		
		// Steps start at 0.01 of earnings; after each overshoot the step is undone and divided by
		// 10, ending below 1e-07, so the ratio approaches the goal from below.
		while (projBalance < amtLeftToHeirsGoal && step >= 1e-07) 
		{
			adjustedTaxDefContribRatio += step;
			// calculate restores the person from the clone, so the ratio has to be set again
			// before every run.
			person.taxDefContribRatio = adjustedTaxDefContribRatio;
			
			// run again because changed contributions.
			calculate();
		
			if (projBalance > amtLeftToHeirsGoal) 
			{
				// went too far: decrease contribution, try again 
				// with smaller step
				adjustedTaxDefContribRatio -= step;
				person.taxDefContribRatio = adjustedTaxDefContribRatio;
				calculate();
				step /= 10;
			}
			
			// Annual household contribution in dollars, compared with combined entered earnings.
			double householdAnnContrib = 
					adjustedTaxDefContribRatio * person.earnings + 
					spouse.earnings * spouse.taxDefContribRatio +
					person.taxableAnnContrib + spouse.taxableAnnContrib;
			
			// if contributions are limited to earnings, stop once household
			// contributions reach total earnings.
			if (limitContribToEarnings && (projBalance < amtLeftToHeirsGoal)) {
				// goal not reached even though all earnings are set aside.
				if (householdAnnContrib >= person.earnings + spouse.earnings) {
					return GOAL_NOT_REACHED_UNLESS_CONTRIBS_EXCEED_EARNINGS;
				}
			}
			else if (limitContribToEarnings && (projBalance == amtLeftToHeirsGoal)) {
				if (householdAnnContrib > person.earnings + spouse.earnings) {
					return GOAL_NOT_REACHED_UNLESS_CONTRIBS_EXCEED_EARNINGS;
				}
			}
			
			// Guard against endless stepping; runs end with an exception rather than a result.
			if (numCycles++ > 5000) {
				throw new CalculatorException(errPrefix + "CONTRIB_RATIO_ENDLESS_OPTIMIZATION", "");
			}
		}
		
		return OPTIMIZATION_SUCCESS;
	}
	
	// Optimize retirement income need so that person finishes her life with nearly no
	// money in account.  (True zero is not achievable due to rounding and numberic instability.)
	/**
	 * 
	 * @throws CalculatorException
	 */
	public int optimizeRetirIncomeNeed() throws CalculatorException
	{
		// Starting adjustment cancels the whole need, so the first run shows the balance with zero
		// withdrawals.
		retirIncomeNeedOptimAdj = -retirIncomeNeed;
		calculate();
	
		// Even with zero need the goal is missed, so no income level can reach it.
		if (projBalance < amtLeftToHeirsGoal) {
			throw new CalculatorException(errPrefix + 
					"GOAL_NOT_REACHED_FOR_ZERO_INCOME_NEED", "");
		}
			
		if (projBalance == amtLeftToHeirsGoal) 
		{
			if (planYears != null && planYears.length > 0) {
				// At the goal with zero need, the adjustment becomes minus the need plus the final
				// year's base income.
				retirIncomeNeedOptimAdj += planYears[planYears.length-1].totalBaseIncome;
			}
			return OPTIMIZATION_SUCCESS;
		}
		
		int numCycles = 0;
		// Steps of 10000 down to 0.01 in factors of 10; each overshoot is undone before the step
		// shrinks, so the balance stays at or above the goal.
		double step = 10000;
		while (projBalance > amtLeftToHeirsGoal && step >= 0.01)
		{
			// Try increasing annual retirement income a bit more 
			// to reduce the positive balance.
			// Takes several runs, since we always go maximum over the edge and 
			// then back.
						
			retirIncomeNeedOptimAdj += step;

			calculate();

			// Below the goal means this step took too much income.
			if (projBalance < amtLeftToHeirsGoal) {
				// went too far
				retirIncomeNeedOptimAdj -= step;
				calculate();
				step /= 10;
			}
			
			// Guard against endless stepping.
			if (numCycles++ > 1000) {
				throw new CalculatorException(errPrefix + "INCOME_NEED_ENDLESS_OPTIMIZATION", "");
			}
		}
		
		return OPTIMIZATION_SUCCESS;
	}
	

	// Convert current cash flow data to a set of maps that can be passed to client
	// program to control formatting different from currently implemented here.
	// @returns null if cash flow not calculated yet.
	// ---------------------------------------------------------------------------
	public Map[] annualCashFlowToMap()
	{
		if (planYears == null) {
			return null;
		}
		
		Map[] mm = new HashMap[planYears.length];
		for (int i=0; i < planYears.length; i++)
		{
			mm[i] = planYears[i].toMap();
		}
		
		return mm;
	}
	
	// -------------------------------------------------------------------------
	// Helper and private methods
	
	private MLRetirementPlanYear[] makePlanYearsArray()
	{
		MLRetirementPlanYear[] yrs = new MLRetirementPlanYear[totalYears];
		for (int i=0; i < totalYears; i++)
		{
			yrs[i] = new MLRetirementPlanYear();
			yrs[i].calendYear = curYear + i;
			
			if (yrs[i].calendYear <= person.deathYear) {
				yrs[i].age = person.age + i;
			} else {
				yrs[i].age = MLRetiree.DEAD;   // person no longer alive
			}
			
			if (person.married)  {
				if (yrs[i].calendYear <= spouse.deathYear) {
					yrs[i].spouseAge = spouse.age + i;
				} else {
					yrs[i].spouseAge = MLRetiree.DEAD;
				}
			}
		}
		return yrs;
	}
	
	private void clearPlanYearsArray()
	{
		// The array is rebuilt only when its length no longer matches totalYears; otherwise the
		// years and ages from the first build are reused.
		if (planYears == null || planYears.length != totalYears) {
			planYears = makePlanYearsArray();
		}
		
		for (int i=0; i < totalYears; i++)
		{
			planYears[i].clearBalances();
		}
	}
	
	public String makeCashFlowHtmlTable()
	{
		StringBuffer sb = new StringBuffer(50000);
		
		sb.append("<table border=1>");

		sb.append(MLRetirementPlanYear.makeHtmlTableHeadRow());
		
		// planYears is null until calculate runs, so calling this first throws a
		// NullPointerException.
		for (int i=0; i < planYears.length; i++)
		{
			sb.append(planYears[i].toHtmlTableRow());
		}
		
		sb.append("</table>");
		
		return sb.toString();
	}

	// -------------------------------------------------------------------------
	// Output/debugging-related methods
	
	public String toString(String newLine)
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("OUTPUT of MLRetirementPlan::toString()" + newLine);
		
		sb.append("Current year: " + curYear + newLine);
		sb.append("Years until both spouses pass away: " + totalYears + newLine);
		sb.append("Retirement year of spouse who retires earlier: " + retirYear + newLine);
		
		if (deficitAge >= 0) {
			sb.append("Age when retiree runs out of money: " + deficitAge + newLine);
			sb.append("Year when retiree and/or spouse run out of money: " + deficitYear);
		} else {
			sb.append("MLRetiree never runs out of money.");
		}
		sb.append(newLine);
		
		if (person.isMarried()) {
			if (spouseDeficitAge >= 0) {
				sb.append("Age when surviving spouse will run out of money: " + spouseDeficitAge + newLine);
				sb.append("Year when retiree and/or spouse run out of money: " + deficitYear);
			} else {
				sb.append("Spouse never runs out of money.");
			}
		}
		sb.append(newLine);
		
		sb.append("Inflation: " + nf.format(100*inflation) + "%" + newLine);
		// Rates are shown with 3 decimals, then the format goes back to 2 for amounts.
		nf.setMaximumFractionDigits(3);
		sb.append("realGrowthRate (tax deferred annualized real return): " + 
																	nf.format(100*realGrowthRate)  + "%" + newLine);
		sb.append("annuityGrowthFactor (annuity real return): " + 
																	nf.format(100*(annuityGrowthFactor-1))  + "%" + newLine);
		sb.append("taxAcctGrowthTaxFactor (tax factor for taxable growth) : " + 
										nf.format(taxAcctGrowthTaxFactor) + newLine);
		nf.setMaximumFractionDigits(2);
		
		sb.append("Desired annual retirement income: " + nf.format(retirIncomeNeed) + newLine);
		sb.append("How much should be left to heirs: " + amtLeftToHeirsGoal + newLine);
		sb.append("Projected balance at death: $" + nf.format(projBalance) + newLine);

		if (retirIncomeNeedOptimAdj != 0) {
			sb.append("To reach income goal, income need has to be adjusted by: $" + 
					nf.format(retirIncomeNeedOptimAdj) + newLine);
			
			sb.append("Sustainable retirement income (including withdrawals from nest egg): " + newLine);
			sb.append("Retirement income in final year: $" + nf.format(getRetirIncomeFinalYear()) 
					+ newLine);
			sb.append("Highest retirement income: $" + nf.format(getRetirIncomeMax()) 
					+ newLine);
			sb.append("Lowest retirement income: $" + nf.format(getRetirIncomeMin()) 
					+ newLine);
		}

		if (adjustedTaxDefContribRatio != 0) {
			// Balances down to -50 are still treated as reaching the goal.
			if (limitContribToEarnings && projBalance < -50) {
				// goal not reached: contributions are limited to earnings.
				sb.append("GOAL NOT REACHED EVEN IF ALL EARNINGS ARE INVESTED");
				
				nf.setMaximumFractionDigits(5);
				sb.append(newLine);
				sb.append("If all earnings are invested, person's tax deferred contribution ratio will be : " + 
							nf.format(adjustedTaxDefContribRatio) + newLine);
				nf.setMaximumFractionDigits(2);
				sb.append("If all earnings are invested, the person will contribute to tax deferred account " + 
								nf.format(100*adjustedTaxDefContribRatio) + "% of earnings. " + newLine);
				if (person.isMarried()) {
					sb.append("Spouse's contributions are not optimized." + newLine);
				}
				
				sb.append("If all earnings are invested, the person will contribute to tax deferred account $" + 
								nf.format(person.earnings * adjustedTaxDefContribRatio) + newLine);				
				if (person.isMarried()) {
					sb.append("Spouse's contributions are not optimized." + newLine);
				}
			}
			else {
				nf.setMaximumFractionDigits(5);
				sb.append("To reach income goal, tax deferred contribution ratio needs to be : " + 
							nf.format(adjustedTaxDefContribRatio) + newLine);
				nf.setMaximumFractionDigits(2);
				sb.append("To reach income goal, the person needs to contribute to tax deferred account " + 
						nf.format(100*adjustedTaxDefContribRatio) + "% of earnings." + newLine);	
				if (person.isMarried()) {
				sb.append("Spouse's contributions are not optimized." + newLine);
				}
		
				sb.append("To reach income goal, the person needs to contribute to tax deferred account $" + 
						nf.format(person.earnings * adjustedTaxDefContribRatio) + newLine);				
				if (person.isMarried()) {
					sb.append("Spouse's contributions are not optimized." + newLine);
				}
				
				sb.append("NOTE: Adjustments do not affect taxable contributions.");
			}
		}
		
		return sb.toString();
	}

}
