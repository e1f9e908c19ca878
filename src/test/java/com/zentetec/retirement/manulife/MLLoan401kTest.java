/*
 * Checks MLLoan401k: init's validation of each field and the state a loan is left in, yearly
 * repayment that counts down months remaining, and full repayment that settles the loan at the
 * present value of what is left.
 */
package com.zentetec.retirement.manulife;

import static com.zentetec.retirement.ErrCodes.assertErrCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MLLoan401kTest
{
  @Test
  public void initRejectsEachInvalidField() throws Exception
  {
    // A new loan needs a positive principal; an existing one needs a payment and months above zero
    // and a rate below 1.
    assertErrCode("MLLoan401k:INVALID_INITIAL_PRINCIPAL", () -> Retirees.loan(100, 12, 0.06, true, 0).init());
    assertErrCode("MLLoan401k:INVALID_MONTHLY_PAYMENT", () -> Retirees.loan(0, 12, 0.06, false, 0).init());
    assertErrCode("MLLoan401k:INVALID_MONTHS_REMAINING", () -> Retirees.loan(100, 0, 0.06, false, 0).init());
    assertErrCode("MLLoan401k:INVALID_INTEREST_RATE", () -> Retirees.loan(100, 12, 1.5, false, 0).init());

    // an existing loan needs no principal and is active at once; a new one waits for its retiree
    MLLoan401k existing = Retirees.loan(100, 12, 0.06, false, 0);
    existing.init();
    assertTrue(existing.isActivated());
    MLLoan401k fresh = Retirees.loan(100, 12, 0.06, true, 1000);
    fresh.init();
    assertFalse(fresh.isActivated());
  }

  @Test
  public void repayYearPaysAtMostTwelveMonths()
  {
    MLLoan401k loan = Retirees.loan(100, 15, 0.06, false, 0);
    // 15 months are paid as 12, then the remaining 3, then nothing.
    assertEquals(12, loan.repayYear());
    assertEquals(3, loan.repayYear());
    assertEquals(0, loan.repayYear());
  }

  @Test
  public void repayInFullPaysThePresentValueOfTheRemainingPayments() throws Exception
  {
    MLLoan401k loan = Retirees.loan(100, 12, 0.06, false, 0);
    // 100 a month for 12 months at 6% a year, 0.5% a month: 100 * (1 - 1.005^-12) / 0.005 =
    // 1161.89.
    assertEquals(1161.9, loan.repayInFull(), 0.01);
    assertEquals(0, loan.getMonthsRemaining());
    assertEquals(0, loan.repayInFull(), 0);
  }
}
