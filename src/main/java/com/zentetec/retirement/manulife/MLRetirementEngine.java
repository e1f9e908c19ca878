/*
 * Validates the inputs for a retirement projection and runs it for one person and an optional
 * spouse, producing a target nest egg, a current plan and, outside the initial state, an adjusted
 * plan. Callers set the retirees and portfolio figures through the setters, then call calculate(),
 * which runs init() once until reset() and then builds the plans. init() checks every input, fixes
 * the married flags, puts a placeholder in for a missing spouse, and derives the holding period
 * and the minimum real return that all three plans share. Results stay readable through the
 * getters until the next calculate() or reset().
 */
package com.zentetec.retirement.manulife;

import com.zentetec.calculator.CalculatorException;
import com.zentetec.retirement.RetirementGlobals;
import com.zentetec.retirement.RetirementUtil;

import java.io.Serializable;
import java.text.NumberFormat;

public class MLRetirementEngine implements Serializable
{

  /**
   * Prepended to every error code thrown here, giving codes such as
   * "MLRetirementEngine:UNDEF_PERSON".
   */
  private static final String errPrefix = "MLRetirementEngine:";

  // z-value of the standard normal distribution used when computing the
  // minimum real return on tax-defered savings
  private static final double LOGNORMAL_Z_VALUE_67 = -0.44;

  /*
   * Takes the member variables of both Persons and other variables needed for
   * calculation All inputs must have default values, so that a default instance
   * can be created without any errors
   */

  private boolean _initialized = false;
  /**
   * While true, including a spouse is rejected and no adjusted plan is built; when false, the
   * person must have positive earnings.
   */
  private boolean _initialState = true;

  private MLRetiree _person;
  private MLRetiree _spouse;
  /**
   * Kept so that a later init() treats its own placeholder as "no spouse" and replaces it instead
   * of marking it married.
   */
  private MLRetiree _placeholderSpouse; // set by init() for a single person

  private double _expectedReturn;

  private double _annualStdDev;

  private double _portfEquityRatio;

  private double _retirIncomeNeed;

  // Used in calculations
  private double _maxInvestHoldPeriod; // (number years till retirement)

  /**
   * Set by init(): 0.0 when the holding period is zero, otherwise derived from the real expected
   * return, the deviation, the holding period and LOGNORMAL_Z_VALUE_67.
   */
  private double _minTaxDefRealReturn; // (real return used for tax-defered
  // savings)

  private double _targetNestEggAtRetir;

  /**
   * Built from the actual retirees, with the retirement income then optimized.
   */
  private MLRetirementPlan _currentPlan; // (CURRENT)

  // (ADJUSTED TO REACH GOAL)
  private MLRetirementPlan _adjustedPlan;

  /**
   * The hypothetical plan used only to derive _targetNestEggAtRetir; clearResults() leaves it in
   * place.
   */
  private MLRetirementPlan _tmpPlan; // (helper object)

  /**
   * Result of _currentPlan.optimizeRetirIncomeNeed(); stays 0 until calculate() gets that far.
   */
  private int _incomeOptimResultCode;

  /**
   * Result of _adjustedPlan.optimizeTaxDefContribRatio(); stays 0 when the initial state skips the
   * adjusted plan.
   */
  private int _contribRatioOptimResultCode;

  public MLRetirementEngine()
  {
    // Inputs start as UNDEF_DOUBLE, so init() rejects a fresh instance until the setters supply
    // real values.
    reset();
  }

  public void reset()
  {
    _targetNestEggAtRetir = RetirementGlobals.UNDEF_DOUBLE;
    _retirIncomeNeed = RetirementGlobals.UNDEF_DOUBLE;
    _portfEquityRatio = RetirementGlobals.UNDEF_DOUBLE;
    _annualStdDev = RetirementGlobals.UNDEF_DOUBLE;
    _expectedReturn = RetirementGlobals.UNDEF_DOUBLE;

    // Clearing this makes the next calculate() run init() again, so new inputs get validated.
    _initialized = false;
    _initialState = true;

    _person = null;
    _spouse = null;

    // Derived values are reset to 0.0 rather than UNDEF_DOUBLE because init() recomputes them
    // before use.
    _maxInvestHoldPeriod = 0.0;
    _minTaxDefRealReturn = 0.0;

    _currentPlan = null;
    _adjustedPlan = null;
    _tmpPlan = null;

    _incomeOptimResultCode = 0;
    _contribRatioOptimResultCode = 0;
  }

  public boolean isInitialState()
  {
    return _initialState;
  }

  public void setInitialState(boolean pInitialState)
  {
    _initialState = pInitialState;
  }

  public MLRetiree getPerson()
  {
    return _person;
  }

  public void setPerson(MLRetiree pPerson)
  {
    _person = pPerson;
  }

  public MLRetiree getSpouse()
  {
    return _spouse;
  }

  public void setSpouse(MLRetiree pSpouse)
  {
    _spouse = pSpouse;
  }

  public double getExpectedReturn()
  {
    return _expectedReturn;
  }

  public void setExpectedReturn(double pExpectedReturn)
  {
    _expectedReturn = pExpectedReturn;
  }

  public double getAnnualStdDev()
  {
    return _annualStdDev;
  }

  public void setAnnualStdDev(double pAnnualStdDev)
  {
    _annualStdDev = pAnnualStdDev;
  }

  public double getPortfEquityRatio()
  {
    return _portfEquityRatio;
  }

  public void setPortfEquityRatio(double pPortfEquityRatio)
  {
    _portfEquityRatio = pPortfEquityRatio;
  }

  public double getRetirIncomeNeed()
  {
    return _retirIncomeNeed;
  }

  public void setRetirIncomeNeed(double pRetirIncomeNeed)
  {
    _retirIncomeNeed = pRetirIncomeNeed;
  }

  // READ-ONLY
  public double getMaxInvestHoldPeriod()
  {
    return _maxInvestHoldPeriod;
  }

  public double getMinTaxDefRealReturn()
  {
    return _minTaxDefRealReturn;
  }

  public double getTargetNestEggAtRetir()
  {
    return _targetNestEggAtRetir;
  }

  public MLRetirementPlan getCurrentPlan()
  {
    return _currentPlan;
  }

  public double getCurrentPlanNestEggAtRetir()
  {
    // Returns UNDEF_DOUBLE before calculate() has built a plan, or after a failed calculate().
    return (_currentPlan == null ? RetirementGlobals.UNDEF_DOUBLE : _currentPlan
        .getNestEggAtRetir());
  }

  // Income level at end of one year's retirement.
  public double getCurrentPlanRetirIncome()
  {
    // Alias kept so both getters report the final-year figure.
    return this.getCurrentPlanRetirIncomeFinalYear();
  }

  // Income level at end of one year's retirement.
  public double getCurrentPlanRetirIncomeFinalYear()
  {
    return (_currentPlan == null ? RetirementGlobals.UNDEF_DOUBLE : _currentPlan
        .getRetirIncomeFinalYear());
  }

  public double getCurrentPlanRetirIncomeMax()
  {
    return (_currentPlan == null ? RetirementGlobals.UNDEF_DOUBLE : _currentPlan
        .getRetirIncomeMax());
  }

  public double getCurrentPlanRetirIncomeMin()
  {
    return (_currentPlan == null ? RetirementGlobals.UNDEF_DOUBLE : _currentPlan
        .getRetirIncomeMin());
  }

  public MLRetirementPlan getAdjustedPlan()
  {
    return _adjustedPlan;
  }

  public double getAdjustedPlanNestEggAtRetir()
  {
    return (_adjustedPlan == null ? RetirementGlobals.UNDEF_DOUBLE : _adjustedPlan
        .getNestEggAtRetir());
  }

  public double getAdjustedPlanTaxDefContribRatio()
  {
    return (_adjustedPlan == null ? RetirementGlobals.UNDEF_DOUBLE : _adjustedPlan
        .getAdjustedTaxDefContribRatio());
  }

  public double getAdjustedPlanTaxDefAnnContrib()
  {
    return (_adjustedPlan == null ? RetirementGlobals.UNDEF_DOUBLE : _adjustedPlan
        .getAdjustedTaxDefAnnContrib());
  }

  public int getIncomeOptimResultCode()
  {
    return _incomeOptimResultCode;
  }

  public int getContribRatioOptimResultCode()
  {
    return _contribRatioOptimResultCode;
  }

  /**
   * Package-private: exposes the target-setting plan to code in this package.
   */
  MLRetirementPlan getTmpPlan()
  {
    return _tmpPlan;
  }

  /**
   * Requires setPerson() first. init() also changes the married and spouse flags on both retirees.
   * It replaces a null spouse, or its own placeholder from a failed init(), with a new placeholder,
   * so getSpouse() is non-null afterwards.
   * calculate() calls init() only once until reset(), so inputs changed through the setters after
   * that are not re-validated here.
   */
  void init() throws CalculatorException
  {
    // Checked first, because every later step reads _person.
    if (_person == null)
    {
      throw new CalculatorException(errPrefix + MLRetirementErrors.UNDEF_PERSON,
          "Person member variable not set.");
    }

    _person.init();

    // Only a spouse the caller supplied counts as married; the placeholder takes the else branch.
    // A second init() after a failure therefore still treats the person as single.
    if (_spouse != null && _spouse != _placeholderSpouse)
    {
      _person.setMarried(true);
      _spouse.setIsSpouse(true);
      _spouse.setMarried(true);
      _spouse.init();
    }
    else
    {
      // The placeholder stays unmarried and is not init()-ed, so later code can read it like a
      // real spouse without null checks.
      _spouse = _placeholderSpouse = new MLRetiree(); // placeholder spouse for a single person
      _person.setMarried(false);
      _spouse.setIsSpouse(true);
      _spouse.setMarried(false);
    }

    // Only a caller-supplied spouse sets married, so in the initial state any real spouse causes
    // this failure.
    if (_person.isMarried() && _initialState)
    {
      throw new CalculatorException(errPrefix
          + "MARRIED_IN_INIT_STATE",
          "Spouse can only be included in the goal-setting state.");
    }

    if ((_person.getEarnings() <= 0) && (!_initialState))
    {
      throw new CalculatorException(errPrefix
          + "NO_EARNINGS_IN_GOAL_STATE",
          "Person must have earnings (in goal setting state).");
    }

    // Also applies to the placeholder, which passes only when its contributions are not positive.
    if ((_spouse.getEarnings() <= 0)
        && (_spouse.getTaxDefAnnContrib() > 0 || _spouse.getTaxableAnnContrib() > 0))
    {
      throw new CalculatorException(errPrefix
          + "SPOUSE_NO_EARNINGS_POSITIVE_CONTRIB",
          "Spouse's tax defered contributions cannot be positive if there are no earninigs.");
    }

    // **************************************************************
    // ************** MEMBER VARIABLE CHECKING **********************
    // **************************************************************

    if ((_expectedReturn == RetirementGlobals.UNDEF_DOUBLE)
        || (_expectedReturn <= 0))
    {
      // The UNDEF_DOUBLE comparison guards the case where the sentinel itself would otherwise pass
      // the range test.
      throw new CalculatorException(errPrefix
          + MLRetirementErrors.INVALID_EXPECTED_RETURN,
          "Expected return must be a positive number.");
    }

    if ((_annualStdDev == RetirementGlobals.UNDEF_DOUBLE) || (_annualStdDev <= 0))
    {
      throw new CalculatorException(errPrefix
          + "INVALID_ANNUAL_STD_DEV",
          "Annual standard deviation must be a positive number.");
    }

    // Both ends are inclusive: 0.0 (no equities) and 1.0 (all equities) are accepted.
    if ((_portfEquityRatio == RetirementGlobals.UNDEF_DOUBLE)
        || (_portfEquityRatio < 0)
        || (_portfEquityRatio > 1.0))
    {
      throw new CalculatorException(errPrefix
          + "INVALID_PORTFOLIO_EQUITY_RATIO",
          "Ratio of equities in portfolio must be a number between 0 and 1.");
    }

    if ((_retirIncomeNeed == RetirementGlobals.UNDEF_DOUBLE)
        || (_retirIncomeNeed <= 0))
    {
      throw new CalculatorException(errPrefix
          + "INVALID_RETIR_INCOME_NEED",
          "Retirement income need must be a positive number.");
    }

    // The horizon is the shorter of the two spans to retirement. Example: person 40 retiring at 65
    // gives 25; a married spouse 45 retiring at 65 gives 20, so the horizon is 20.
    int personYrsTillRetire = _person.retirAge - _person.age;
    _maxInvestHoldPeriod = personYrsTillRetire;

    if (_person.isMarried())
    {
      int spouseYrsTillRetire = _spouse.retirAge - _spouse.age;
      if (spouseYrsTillRetire < personYrsTillRetire)
      {
        _maxInvestHoldPeriod = spouseYrsTillRetire;
      }
    }

    // Subtracting inflation turns the nominal expected return into a real return before the
    // minimum is computed.
    double inflation = RetirementGlobals.getInstance().getInflation();

    // A zero horizon skips the calculation and uses a real return of 0.0.
    if (_maxInvestHoldPeriod == 0)
    {
      _minTaxDefRealReturn = 0.0;
    }
    else
    {
      _minTaxDefRealReturn = RetirementUtil.calculateMinInvestReturn(
          _expectedReturn - inflation, _annualStdDev, _maxInvestHoldPeriod,
          LOGNORMAL_Z_VALUE_67);
    }

    // Clears codes from an earlier run so stale optimization results are not reported.
    _incomeOptimResultCode = 0;
    _contribRatioOptimResultCode = 0;

    // Set only after every check passes, so a failed init() is retried on the next calculate().
    _initialized = true;
  }

  private void clearResults()
  {
    _targetNestEggAtRetir = RetirementGlobals.UNDEF_DOUBLE;
    _currentPlan = null;
    _adjustedPlan = null;
  }

  /**
   * Runs init() if needed, then builds the target, current and adjusted plans.
   */
  public void calculate() throws CalculatorException
  {
    // Runs before init() so a validation failure leaves no results from an earlier run.
    clearResults();

    if (!_initialized)
    {
      init();
    }

    // --------- determine target nest egg (if need something to shoot for)
    // ------------
    if (_retirIncomeNeed > 0)
    {
      // Clones let the savings be removed and the earnings overwritten without touching the
      // caller's retirees.
      MLRetiree tmpPerson = (MLRetiree) _person.clone();
      MLRetiree tmpSpouse = (MLRetiree) _spouse.clone();

      tmpPerson.removeAllSavings();
      tmpSpouse.removeAllSavings();

      /* Arbitary set up for person who is saving the maximum */
      double tmpEarn = 200000;
      // Fixed earnings of 200000 and contribution of 20000 give a tax-deferred ratio of 20000 /
      // 200000 = 0.1 as the optimizer's starting point.
      double tmpContrib = 20000;

      tmpPerson.setEarnings(tmpEarn);
      tmpPerson.setTaxDefAnnContrib(tmpContrib);
      tmpPerson.setTaxDefContribRatio(tmpContrib / tmpEarn);

      _tmpPlan = new MLRetirementPlan(tmpPerson, tmpSpouse,
          _minTaxDefRealReturn, _portfEquityRatio, _retirIncomeNeed);

      // The contribution limit is switched off for this plan only; the current and adjusted plans
      // keep their default setting.
      _tmpPlan.setLimitContribToEarnings(false);
      _tmpPlan.optimizeTaxDefContribRatio();

      // The nest egg this hypothetical plan reaches after optimizing its ratio becomes the target
      // that is reported.
      _targetNestEggAtRetir = _tmpPlan.getNestEggAtRetir();
    } // done determining target nest egg

    // Uses the real retirees, so the current plan reflects the savings and contributions as
    // entered.
    _currentPlan = new MLRetirementPlan(_person, _spouse, _minTaxDefRealReturn,
        _portfEquityRatio, _retirIncomeNeed);
    _currentPlan.calculate();
    _incomeOptimResultCode = _currentPlan.optimizeRetirIncomeNeed();

    if (!_initialState)
    {
      // Checked again because init() runs only once, and earnings may have changed through
      // setPerson() or the retiree since then.
      if (_person.getEarnings() <= 0)
      {
        throw new CalculatorException(errPrefix
            + "NO_EARNINGS_IN_GOAL_STATE",
            "Person must have earnings (in goal setting state).");
      }
      _adjustedPlan = new MLRetirementPlan(_person, _spouse,
          _minTaxDefRealReturn, _portfEquityRatio, _retirIncomeNeed);
      _adjustedPlan.calculate();
      // Starts from the same inputs as the current plan but optimizes the tax-deferred
      // contribution ratio instead of the income.
      _contribRatioOptimResultCode = _adjustedPlan.optimizeTaxDefContribRatio();
    }
  }

  /**
   * Dumps all relevant data of the Retirement Calculator
   */
  public String toString(String pNewLine)
  {
    // Uses the default locale, so separators in the output vary with the JVM's settings.
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(2);

    StringBuffer sb = new StringBuffer();
    sb.append("OUTPUT of MLRetirementEngine::toString()");
    sb.append(pNewLine);
    sb.append("Initial state: " + _initialState);
    sb.append(pNewLine);
    sb.append("PORTFOLIO AND DESIRED INCOME");
    sb.append(pNewLine);
    sb.append("Desired income in retirement: " + _retirIncomeNeed);
    sb.append(pNewLine);
    sb.append("Expected return: " + (100 * _expectedReturn) + "%");
    sb.append(pNewLine);
    sb.append("Annual standard deviation: " + (100 * _annualStdDev) + "%");
    sb.append(pNewLine);
    sb.append("Percent of equities in portfolio: "
        + (100 * _portfEquityRatio) + "%");
    sb.append(pNewLine);
    sb.append("Investment horizon: " + _maxInvestHoldPeriod);
    sb.append(pNewLine);

    // The minimum real return is shown with up to three decimals, then the format is restored to
    // two for the amounts that follow.
    nf.setMaximumFractionDigits(3);
    sb.append("Minimum tax defered real return: "
        + nf.format((100 * _minTaxDefRealReturn)) + "%");
    nf.setMaximumFractionDigits(2);

    sb.append(pNewLine);
    sb.append("Nest egg needed at retirement to have desired income: $"
        + nf.format(_targetNestEggAtRetir));

    sb.append(pNewLine);
    sb.append(pNewLine);
    sb.append("PERSON");
    sb.append(pNewLine);
    sb.append(_person.toString(pNewLine));
    sb.append(pNewLine);
    sb.append(pNewLine);

    // After init() a single person holds the placeholder spouse, which is printed only as "NOT
    // MARRIED".
    if (_person.isMarried())
    {
      sb.append("SPOUSE");
      sb.append(pNewLine);
      sb.append(_spouse.toString(pNewLine));
    }
    else
    {
      sb.append("NOT MARRIED");
    }

    sb.append(pNewLine);
    sb.append(pNewLine);
    sb.append("CURRENT PLAN");

    // The plan sections are printed only when calculate() created them.
    if (_currentPlan != null)
    {
      sb.append(pNewLine);
      sb.append(_currentPlan.toString(pNewLine));
    }

    if (_adjustedPlan != null)
    {
      sb.append(pNewLine);
      sb.append(pNewLine);
      sb.append("ACTION PLAN");
      sb.append(pNewLine);
      sb.append(_adjustedPlan.toString(pNewLine));
    }

    return sb.toString();
  }

  /**
   * Dumps all relevant data of the Retirement Calculator - uses a new line
   * delimiter
   */
  public String toString()
  {
    // Uses "\n" for plain-text output.
    return this.toString("\n");
  }
}
