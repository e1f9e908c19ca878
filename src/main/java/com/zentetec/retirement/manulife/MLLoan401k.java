/*
 * Models one 401k loan as a principal, a monthly payment, an annual interest rate and a count of
 * months left, and steps the loan through repayment. Callers set the fields, then init validates
 * them. init marks existing loans active, while new loans stay inactive until the owning retiree
 * deducts their principal from the tax-deferred balance and calls setActivated. repayYear consumes
 * up to twelve months per call. repayInFull values the remaining payments through
 * calcCurrentPrincipal and then zeroes the months, so both methods read and change
 * _monthsRemaining.
 */
package com.zentetec.retirement.manulife;

import com.zentetec.calculator.CalculatorException;

import java.io.Serializable;
import java.text.NumberFormat;

public class MLLoan401k implements Cloneable, Serializable
{

  /**
   * Marks a loan taken out now: such a loan needs a positive principal, and init leaves it
   * unactivated so its principal can be subtracted from savings exactly once.
   */
  private boolean _isNew = false;
  private boolean _initialized = false;
  private double _initialPrincipal;
  private double _monthlyPayment;
  private double _interestRate;
  private int _monthsRemaining;
  /**
   * Set by init and later by the owning retiree; it is not part of the validation checks.
   */
  private boolean _activated;

  private static final String _errPrefix = "MLLoan401k:";

  /**
   * Checks run in a fixed order and the first failure throws. The rate must lie in (0, 1]: 0.05
   * passes and 5 is rejected. An existing loan may keep a zero principal because only new loans
   * are checked for it.
   */
  void init() throws CalculatorException 
  {
    if(_initialPrincipal <=0 && _isNew)
      throw new CalculatorException(_errPrefix+"INVALID_INITIAL_PRINCIPAL",
        "A positive number needs to be provided as an initial principal of a new loan."); 
    if(_monthlyPayment <=0)
      throw new CalculatorException(_errPrefix+"INVALID_MONTHLY_PAYMENT",
        "Monthly payment of a 401k loan must be a positive number."); 
    if(_monthsRemaining <=0)
      throw new CalculatorException(_errPrefix+"INVALID_MONTHS_REMAINING",
        "Number of month remaining on a 401k loan must be a positive number."); 
    if(_interestRate <=0 || _interestRate >1)
      throw new CalculatorException(_errPrefix+"INVALID_INTEREST_RATE",
        "401k loan's interest rate must be a positive number between 0 and 1 (rate is expressed as fraction)."); 
    _activated = !_isNew; // only new loans are unactivated at this point
    _initialized = true;
  }

  public boolean isInitialized()
  { return _initialized; }

  public boolean isNew ()
  { return _isNew; }

  public void setNew(boolean isNew)
  { _isNew = isNew; }

  boolean isActivated()
  { return _activated; }

  void setActivated(boolean activated)
  { _activated = activated; }

  public double getInitialPrincipal()
  { return _initialPrincipal; }

  public void setInitialPrincipal(double initialPrincipal)
  { _initialPrincipal = initialPrincipal; }

  public double getMonthlyPayment()
  { return _monthlyPayment; }

  public void setMonthlyPayment(double monthlyPayment)
  { _monthlyPayment = monthlyPayment; }

  public double getInterestRate()
  { return _interestRate; }

  public void setInterestRate(double interestRate)
  { _interestRate = interestRate; }

  public int getMonthsRemaining()
  { return _monthsRemaining; }

  public void setMonthsRemaining(int monthsRemaining)
  { _monthsRemaining = monthsRemaining; }

  /**
   * Every field is a primitive, so the field-by-field copy from Object.clone yields a fully
   * independent loan.
   */
  public Object clone()
  {
    Object aClone = null;
    try{
        aClone = super.clone();
    }catch(Exception e){}
    return aClone;
  }

  /**
   * Consumes at most twelve months and returns how many were used: with 15 months left, the first
   * call returns 12 and leaves 3, the next returns 3 and leaves 0, and later calls return 0.
   */
  int repayYear()  
  { 
    if(_monthsRemaining == 0) return 0;
    if(_monthsRemaining >= 12) 
    {
      _monthsRemaining -= 12;
      return 12; 
    } 
    else 
    {
      int tmp = _monthsRemaining;
      _monthsRemaining = 0;
      return tmp;
    }
  }

  double repayInFull()  
    throws CalculatorException
  {
    if(_monthsRemaining == 0) return 0;
    else 
    {
      // The principal must be computed before the months are zeroed, since calcCurrentPrincipal
      // returns 0 once no months remain.
      double curPrin = calcCurrentPrincipal();
      _monthsRemaining = 0;
      return curPrin;
    }
  }
  

  /*   Current principal is the present value of the remaining monthly payments
       at the monthly interest rate (standard amortization formula):

         principal = payment * (1 - (1 + r)^(-n)) / r

       where r is the annual rate / 12 and n is the number of months remaining.
  */

  private double calcCurrentPrincipal()
    throws CalculatorException
  {
    // Worked example: a rate of 0.06 gives 0.005 a month; with a payment of 100 and 12 months
    // left, 1.005^-12 ≈ 0.94191, so the result is 100 / (0.005 / 0.05809) ≈ 1161.89.
    double intDec = _interestRate/12 ; // monthly rate
    if(_monthsRemaining == 0) 
      return 0;

    // Repeats the rate check from init, so calling this before init cannot divide by a zero rate.
    if(intDec <=0)
      throw new CalculatorException(_errPrefix+"INVALID_INTEREST_RATE",
        "401k loan's interest rate must be a positive number between 0 and 1 (rate is expressed as fraction)."); 

    return  _monthlyPayment / (intDec /
              (1 - Math.pow((1 + intDec),(-1 * _monthsRemaining))));
  }

  public String toString()
  { return toString("\n"); }

  public String toString(String newLine)
  {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(2);
    StringBuffer sb = new StringBuffer();
 
    sb.append("OUTPUT of MLLoan401k::toString()");
    sb.append(newLine);
    sb.append("New Loan: "+String.valueOf(_isNew));
    sb.append(newLine);
    sb.append("Activated: "+String.valueOf(_activated));
    sb.append(newLine);
    // A new loan always prints a dollar amount, while an existing loan with zero principal prints
    // NA.
    if(_isNew)
      sb.append("Initial Principal (or current principal, for existing loans): $"+nf.format(_initialPrincipal));
    else
      sb.append("Initial Principal (or current principal, for existing loans): "+
        (_initialPrincipal == 0 ?"NA":nf.format(_initialPrincipal)));
    sb.append(newLine);
    sb.append("Monthly Payment: $"+nf.format(_monthlyPayment));
    sb.append(newLine);
    sb.append("Months Remaining: "+String.valueOf(_monthsRemaining));
    sb.append(newLine);
    // The fraction is shown as a percentage: 0.05 prints as 5.00%, and 0 prints as NA.
    sb.append("Interest rate: "+
      (_interestRate == 0 ?"NA":nf.format(_interestRate*100)+"%"));
    sb.append(newLine);
    return sb.toString();
  }

}
