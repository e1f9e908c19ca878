/*
 * Checks MLRetirementEngine.calculate: the person and state checks, the code for each invalid
 * market or income input, which plans exist in the pre-goal and the goal-setting states, and how
 * the investment horizon is taken from the person and the spouse.
 */
package com.zentetec.retirement.manulife;

import static com.zentetec.retirement.ErrCodes.assertErrCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zentetec.retirement.RetirementGlobals;
import org.junit.Test;

public class MLRetirementEngineTest
{
  /**
   * Builds an engine with fixed assumptions (8% return, 14% deviation, 60% equity, 50000 income
   * need) so that each test changes only what it checks.
   */
  private static MLRetirementEngine engine(MLRetiree person, MLRetiree spouse, boolean initialState)
  {
    MLRetirementEngine e = new MLRetirementEngine();
    e.setInitialState(initialState);
    e.setPerson(person);
    e.setSpouse(spouse);
    e.setExpectedReturn(0.08);
    e.setAnnualStdDev(0.14);
    e.setPortfEquityRatio(0.6);
    e.setRetirIncomeNeed(50000);
    return e;
  }

  @Test
  public void stateAndPersonChecks()
  {
    // A bare engine has no person at all.
    assertErrCode("MLRetirementEngine:UNDEF_PERSON", new MLRetirementEngine()::calculate);
    // A spouse is not allowed in the initial (pre-goal) state.
    assertErrCode("MLRetirementEngine:MARRIED_IN_INIT_STATE",
        engine(Retirees.make(MLRetiree.MALE, 40, 60000), Retirees.make(MLRetiree.FEMALE, 40, 0), true)::calculate);
    // In the goal-setting state the person must have earnings.
    assertErrCode("MLRetirementEngine:NO_EARNINGS_IN_GOAL_STATE",
        engine(Retirees.make(MLRetiree.MALE, 40, 0), null, false)::calculate);
    MLRetiree spouse = Retirees.make(MLRetiree.FEMALE, 40, 0);
    spouse.setTaxableAnnContrib(1000);
    // A spouse without earnings cannot make a positive taxable contribution.
    assertErrCode("MLRetirementEngine:SPOUSE_NO_EARNINGS_POSITIVE_CONTRIB",
        engine(Retirees.make(MLRetiree.MALE, 40, 60000), spouse, false)::calculate);
  }

  private static MLRetirementEngine single()
  {
    return engine(Retirees.make(MLRetiree.MALE, 40, 60000), null, true);
  }

  @Test
  public void invalidInputCodes() throws Exception
  {
    MLRetirementEngine e = single();
    // The undefined marker is rejected like any other invalid return.
    e.setExpectedReturn(RetirementGlobals.UNDEF_DOUBLE);
    assertErrCode("MLRetirementEngine:INVALID_EXPECTED_RETURN", e::calculate);
    e = single();
    e.setAnnualStdDev(0);
    assertErrCode("MLRetirementEngine:INVALID_ANNUAL_STD_DEV", e::calculate);
    e = single();
    e.setPortfEquityRatio(1.5);
    assertErrCode("MLRetirementEngine:INVALID_PORTFOLIO_EQUITY_RATIO", e::calculate);
    e = single();
    e.setRetirIncomeNeed(0);
    assertErrCode("MLRetirementEngine:INVALID_RETIR_INCOME_NEED", e::calculate);
    // once corrected, the same engine runs single: the failed init's placeholder is no spouse
    e.setRetirIncomeNeed(50000);
    e.calculate();
    assertFalse(e.getPerson().isMarried());
  }

  @Test
  public void adjustedPlanOnlyInGoalSettingState() throws Exception
  {
    MLRetirementEngine pre = single();
    pre.calculate();
    assertNotNull(pre.getCurrentPlan());
    assertTrue(pre.getTargetNestEggAtRetir() > 0);
    assertNull(pre.getAdjustedPlan());
    // With no adjusted plan, its ratio reads as -9999.99 rather than failing.
    assertEquals(-9999.99, pre.getAdjustedPlanTaxDefContribRatio(), 0);

    MLRetirementEngine goal = engine(Retirees.make(MLRetiree.MALE, 40, 60000), null, false);
    goal.calculate();
    assertNotNull(goal.getAdjustedPlan());
    // Goal setting runs the contribution-ratio optimisation, and this case reaches its goal.
    assertEquals(MLRetirementPlan.OPTIMIZATION_SUCCESS, goal.getContribRatioOptimResultCode());
  }

  @Test
  public void investmentHorizonIsTheShorterOfTheTwo() throws Exception
  {
    MLRetiree person = Retirees.make(MLRetiree.MALE, 40, 60000);
    person.setRetirAge(65);
    MLRetiree spouse = Retirees.make(MLRetiree.FEMALE, 50, 40000);
    spouse.setRetirAge(62);
    MLRetirementEngine e = engine(person, spouse, false);
    e.calculate();
    // The person has 25 years to retirement (40 to 65) and the spouse 12 (50 to 62); the shorter,
    // 12, wins.
    assertEquals(12, e.getMaxInvestHoldPeriod(), 0);

    spouse.setRetirAge(80);
    MLRetirementEngine longer = engine(person, spouse, false);
    longer.calculate();
    // Retiring at 80 gives the spouse 30 years, so the person's 25 is now the shorter.
    assertEquals(25, longer.getMaxInvestHoldPeriod(), 0);
  }
}
