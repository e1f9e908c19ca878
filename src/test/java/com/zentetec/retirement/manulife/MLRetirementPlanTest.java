/*
 * Checks MLRetirementPlan built from an initialised person and an uninitialised spouse: the result
 * codes of both optimisations, where each leaves the projected balance, and the cash-flow outputs
 * as maps and as an HTML table.
 */
package com.zentetec.retirement.manulife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MLRetirementPlanTest
{
  private static MLRetirementPlan plan(double earnings, double taxDefAmt, double need) throws Exception
  {
    MLRetiree person = Retirees.make(MLRetiree.MALE, 40, earnings);
    person.setTaxDefAmt(taxDefAmt);
    person.init();
    // A fresh, uninitialised MLRetiree stands in as the spouse; 4% return and 60% equity are
    // fixed.
    return new MLRetirementPlan(person, new MLRetiree(), 0.04, 0.6, need);
  }

  private static int count(String s, String part)
  {
    // A split limit of -1 keeps trailing empty pieces, so occurrences = pieces - 1; "a<tr>b<tr>"
    // splits into 3 pieces, giving 2. The part is a regex; "<tr>" and "<td>" have no special
    // characters.
    return s.split(part, -1).length - 1;
  }

  @Test
  public void contribRatioOptimizationResultCodes() throws Exception
  {
    MLRetirementPlan reachable = plan(60000, 0, 40000);
    assertEquals(MLRetirementPlan.OPTIMIZATION_SUCCESS, reachable.optimizeTaxDefContribRatio());
    assertTrue(reachable.getAdjustedTaxDefContribRatio() > 0);
    assertTrue(reachable.getProjBalance() <= 0);

    // A 5,000,000 balance meets the 40000 need without any contribution.
    MLRetirementPlan exceeded = plan(60000, 5000000, 40000);
    assertEquals(MLRetirementPlan.GOAL_ALWAYS_EXCEEDED, exceeded.optimizeTaxDefContribRatio());

    MLRetirementPlan limited = plan(10000, 0, 500000);
    // With contributions capped at the 10000 earnings, a 500000 need cannot be met.
    limited.setLimitContribToEarnings(true);
    assertEquals(MLRetirementPlan.GOAL_NOT_REACHED_UNLESS_CONTRIBS_EXCEED_EARNINGS,
        limited.optimizeTaxDefContribRatio());
  }

  @Test
  public void incomeOptimizationEndsJustAtOrAboveZero() throws Exception
  {
    MLRetirementPlan p = plan(60000, 200000, 40000);
    assertEquals(MLRetirementPlan.OPTIMIZATION_SUCCESS, p.optimizeRetirIncomeNeed());
    assertTrue(p.getProjBalance() >= 0);
    // The income search stops at a balance from 0 up to, but not including, 1.
    assertTrue(String.valueOf(p.getProjBalance()), p.getProjBalance() < 1);
  }

  @Test
  public void cashFlowOutputs() throws Exception
  {
    MLRetirementPlan p = plan(60000, 100000, 40000);
    // There is no cash flow until calculate has run.
    assertNull(p.annualCashFlowToMap());
    p.calculate();
    // Ages 40 through the male death age of 83 inclusive make 44 years.
    assertEquals(44, p.annualCashFlowToMap().length);
    assertEquals("40", p.annualCashFlowToMap()[0].get("age"));

    String table = p.makeCashFlowHtmlTable();
    // One row per plan year, plus the head row.
    assertEquals(p.getTotalYears() + 1, count(table, "<tr>"));
    int cells = count(MLRetirementPlanYear.makeHtmlTableHeadRow(), "<td>");
    // The head row, each year's row and each year's map all carry the same 23 columns.
    assertEquals(23, cells);
    assertEquals(cells, count(p.getPlanYears()[0].toHtmlTableRow(), "<td>"));
    assertEquals(cells, p.annualCashFlowToMap()[0].size());
  }
}
