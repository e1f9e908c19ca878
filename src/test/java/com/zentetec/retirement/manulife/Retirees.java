package com.zentetec.retirement.manulife;

import java.util.Calendar;

/**
 * Test helper: a retiree of the given gender, age and earnings, born in the year that the age
 * gives from the current year.
 */
class Retirees
{
  static MLRetiree make(int gender, int age, double earnings)
  {
    MLRetiree r = new MLRetiree();
    r.setGender(gender);
    r.setAge(age);
    r.setBirthYear(Calendar.getInstance().get(Calendar.YEAR) - age);
    r.setEarnings(earnings);
    return r;
  }

  static MLLoan401k loan(double payment, int months, double rate, boolean isNew, double principal)
  {
    MLLoan401k loan = new MLLoan401k();
    loan.setMonthlyPayment(payment);
    loan.setMonthsRemaining(months);
    loan.setInterestRate(rate);
    loan.setNew(isNew);
    loan.setInitialPrincipal(principal);
    return loan;
  }
}
