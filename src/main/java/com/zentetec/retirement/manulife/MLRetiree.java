/*
 * Holds one plan participant or spouse and turns the caller-set raw inputs into a consistent,
 * validated record through init. init first rejects negative amounts, then fills zero-valued ages
 * and benefits from RetirementGlobals and RetirementUtil, derives the retirement and death years
 * from the current calendar year, and range-checks the ages. Last, it applies 401k loans,
 * subtracting each new loan's principal from the tax-deferred balance. Loans are always stored and
 * handed out as clones, and clone copies the loan list, so the loan objects a retiree holds are
 * never shared with callers or other retirees.
 */
package com.zentetec.retirement.manulife;

import com.zentetec.calculator.CalculatorException;
import com.zentetec.retirement.RetirementGlobals;
import com.zentetec.retirement.RetirementUtil;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/* 
 * This class is responsible for holding the data about a MLRetirement plan participant.
 *  To use it client (e.g., calling) code creates an instance of this class
 *  and sets the fields. 
*/

public class MLRetiree implements Cloneable, Serializable 
{

  public static final int DEAD = -1;
  public static final int NO_DEFICIT_AGE = -2;
  /**
   * The gender check in init accepts any value from MALE to FEMALE inclusive, so UNKNOWN_GENDER
   * must stay numerically between them.
   */
  public static final int MALE = 1;
  public static final int UNKNOWN_GENDER = 2;
  public static final int FEMALE = 3;

  private static final String errPrefix = "MLRetiree:";
  boolean initialized;
  boolean married;
  boolean isSpouse;
  int gender;
  int age;
  int retirAge;
  int retirYear;
  int socSecAge;
  int otherRetIncAge;
  int deathAge;
  int deathYear;
  int birthYear;
  double earnings;
  double socSec;  // annual gross benefit to start at socSecAge
  /**
   * A zero here is treated as unset, and init replaces it with the global survivor factor.
   */
  double socSecSurvivFactor; // survivor benefit applicable if death of partner benefit will be this % of his/her benefit 
  double otherRetInc; // annual gross benefit (pensions and other at otherRetIncAge)
  double otherRetIncSurvivFactor; // survivor benefit applicable if death of partner other ret. bene. will be this % of his/her other ret. bene. 
  /**
   * A zero here is treated as unset, and init replaces it with 1.
   */
  double otherRetIncAdjFactor; // for example if other ret. inc. will grow at 4% a year instead of inflation 0.04
  double taxDefAmt;
  double taxDefAnnContrib; 
  /**
   * Derived by init as taxDefAnnContrib / earnings, and only when earnings are positive.
   */
  double taxDefContribRatio; 
  double taxableAmt;
  double taxableAnnContrib; 
  List loans401k = null;  // stays null until a 401k loan is added
  /**
   * Used as the initial capacity when the loan list is first created.
   */
  int maxLoans401k = 2;

  public MLRetiree()
  {
    married = false;
    isSpouse = false;
    initialized = false;
  }

  public boolean isInitialized()
   { return initialized; }

  /**
   * Error codes combine the class prefix, SPOUSE_ for a spouse, and the reason, for example
   * MLRetiree:SPOUSE_INVALID_AGE. The order of steps matters: defaults are filled before the range
   * checks, and socSecAge must be settled before Social Security is estimated.
   */
  public void init() throws CalculatorException
  { 
    String isSpousePrefix = isSpouse ? "SPOUSE_":"";
    String errCode = "";
    // The else-if chain reports only the first negative field, even when several fields are
    // negative.
    if(earnings <0) errCode = "INVALID_EARNINGS";
    else if(socSec <0) errCode =  "INVALID_SOCSEC";
    else if(otherRetInc<0) errCode ="INVALID_OTHER_RETIR_INC"; 
    else if(taxDefAmt<0) errCode ="INVALID_TAX_DEFERRED_AMT"; 
    else if(taxDefAnnContrib<0) errCode ="INVALID_TAX_DEFERRED_ANN_CONTRIB"; 
    else if(taxableAmt<0) errCode ="INVALID_TAXABLE_AMT"; 
    else if(taxableAnnContrib<0) errCode ="INVALID_TAXABLE_ANN_CONTRIB"; 

    if(!errCode.equals(""))
      throw new CalculatorException(errPrefix+isSpousePrefix+
            errCode,"Invalid or inconsistent data."); 

    int minAge  = RetirementGlobals.getInstance().getMinAge();
    int minSocSecAge = RetirementGlobals.getInstance().getMinSocSecAge();
    int maxDeathAge = RetirementGlobals.getInstance().getMaxDeathAge();

    Calendar rightNow = Calendar.getInstance();
    int calendYear = rightNow.get(Calendar.YEAR);

    if(retirAge==0)
         retirAge = (int)Math.round(RetirementUtil.getStdSocSecAge(birthYear));
    // Defaults to the later of retirement age and the minimum Social Security age: retiring at 60
    // with a minimum of 62 gives 62.
    if(socSecAge == 0)
         socSecAge = retirAge > minSocSecAge ? retirAge : minSocSecAge;
    if(otherRetIncAge == 0)
         otherRetIncAge = retirAge;
    // With unknown gender, the two life expectancies are averaged and truncated: 76 and 81 give
    // 78. For any other gender value, deathAge stays 0, but the gender check below fails first, so
    // no age error is reported instead.
    if(deathAge == 0)
      if(gender == MLRetiree.MALE)
        deathAge = RetirementGlobals.getInstance().getMaleLifeExpectancy();
      else if(gender == MLRetiree.FEMALE)
        deathAge = RetirementGlobals.getInstance().getFemaleLifeExpectancy();
      else if (gender == MLRetiree.UNKNOWN_GENDER)
        deathAge = (int)(0.5*(RetirementGlobals.getInstance().getMaleLifeExpectancy() +
                              RetirementGlobals.getInstance().getFemaleLifeExpectancy()));

    // Both years count forward from the current calendar year: age 40 with retirAge 65 puts
    // retirYear 25 years from now.
    retirYear = calendYear + retirAge - age;
    deathYear = calendYear + deathAge -age;

    // check inputs
    if(!(gender >= MLRetiree.MALE && gender <= MLRetiree.FEMALE))
          errCode = "UNDEF_GENDER";
    else if(!(age >= minAge && age < deathAge))
          errCode = "INVALID_AGE";
    else if(!((birthYear <= calendYear-age+1) && 
             (birthYear >= calendYear-age-1))) 
           errCode = "INVALID_BIRTH_YEAR";
    else if(!(age < deathAge && deathAge <= maxDeathAge)) 
           errCode = "INVALID_DEATH_AGE";
    else if(!(retirAge > age && retirAge <= deathAge))     
           errCode = "INVALID_RETIR_AGE";
    else if(!(socSecAge >= minSocSecAge && socSecAge <=deathAge)) 
           errCode =  "INVALID_SOCSEC_AGE";
    else if(otherRetIncAge < minAge || otherRetIncAge > deathAge)
           errCode ="INVALID_OTHER_RETIR_INC_AGE"; 

    if(!errCode.equals(""))
      throw new CalculatorException(errPrefix+isSpousePrefix+
            errCode,"Invalid or inconsistent data."); 

    if(otherRetIncAdjFactor == 0) otherRetIncAdjFactor = 1;
    if(socSecSurvivFactor == 0) socSecSurvivFactor = RetirementGlobals.getInstance().getSocSecSirvivorFactor();
    if(otherRetIncSurvivFactor == 0) otherRetIncSurvivFactor = 0;

    // The estimate uses birthYear, age, socSecAge and earnings, so it relies on socSecAge having
    // been defaulted above. A spouse with no earnings keeps a zero benefit.
    if(socSec == 0)
    {
      if(earnings >0)
        socSec = estimateSocSecBenefit();
      else if(earnings == 0)
      {
        // If both earnings and soc.sec are 0, and this is not a spouse, 
        // assign an average soc sec benefit
        if(!isSpouse)
           socSec =  RetirementGlobals.getInstance().getAverageSocSec();
      }
      else
        throw new CalculatorException(errPrefix+isSpousePrefix+
            "INVALID_EARNINGS","Invalid or inconsistent data."); 
    }

    // Example: a contribution of 5000 on earnings of 50000 gives 0.10. When earnings are zero, the
    // previous ratio is kept.
    if(earnings >0)
    taxDefContribRatio = taxDefAnnContrib / earnings;

    // Applying 401k loans need to be done last, after all 401k parameters initialized
    if(loans401k != null && loans401k.size()>0)
      for(int i=0; i<loans401k.size(); i++)
      {
        // Loans not yet validated are initialized here. Their validation errors propagate
        // unchanged, without the retiree prefix.
        MLLoan401k loan = (MLLoan401k)loans401k.get(i);
        if(!loan.isInitialized())
          loan.init();
        // The activation flag means a new loan is deducted only once, even if init runs again.
        // Loans are checked in list order against the already reduced balance: with a balance of
        // 20000, loans of 15000 and 6000 pass the first check, leaving 5000, and the second
        // throws. A loan equal to the balance is allowed.
        if(loan.isNew() && !loan.isActivated())
        {
          if(loan.getInitialPrincipal() > taxDefAmt)
            throw new CalculatorException(errPrefix+isSpousePrefix+
            "BORROWING_EXCEEDS_TAXDEF_BALANCE","Cannot borrow more than tax deferred balance."); 
          taxDefAmt -= loan.getInitialPrincipal();
          loan.setActivated(true);
        }
      } 
    
    initialized = true;
  }

  public int getGender()
    { return gender; }

  public void setGender(int gender)
    { this.gender = gender; }

  public int getAge()
    { return age; }

  public void setAge(int age) 
    { this.age = age; }

  public int getBirthYear() 
    { return birthYear; }

  public void setBirthYear(int birthYear)
    { this.birthYear = birthYear; }

  public int getRetirAge()
    { return retirAge; }

  public void setRetirAge(int retirAge)
    { this.retirAge = retirAge; }

  public int getDeathAge()
    { return deathAge; }

  public void setDeathAge(int deathAge)
    { this.deathAge = deathAge; }

  public int getSocSecAge()
    { return socSecAge; }

  public void setSocSecAge(int socSecAge) 
    { this.socSecAge = socSecAge; }

  public int getOtherRetIncAge()
    { return otherRetIncAge; }

  public void setOtherRetIncAge(int otherRetIncAge) 
    { this.otherRetIncAge = otherRetIncAge; }

  public double getEarnings() 
    { return earnings; } 

  public void setEarnings(double earnings) 
    { this.earnings = earnings; }

  public double getSocSec()  
    { return socSec; }

  public void setSocSec(double socSec)
    { this.socSec = socSec; } 

  public double getOtherRetInc()
    { return otherRetInc; }

  public void setOtherRetInc(double otherRetInc)
    { this.otherRetInc = otherRetInc; }

  public double getTaxDefAmt()
    { return taxDefAmt; }

  public void setTaxDefAmt(double taxDefAmt)
    { this.taxDefAmt = taxDefAmt; }

  public double getTaxDefAnnContrib() 
    { return taxDefAnnContrib; }

  public void setTaxDefAnnContrib(double taxDefAnnContrib)
    { this.taxDefAnnContrib = taxDefAnnContrib; }

  public double getTaxDefContribRatio() 
    { return taxDefContribRatio; }

  void setTaxDefContribRatio(double taxDefContribRatio) 
    { this.taxDefContribRatio = taxDefContribRatio; }

  public double getTaxableAmt()
    { return taxableAmt; }

  public void setTaxableAmt(double taxableAmt)
    { this.taxableAmt = taxableAmt; }

  public double getTaxableAnnContrib()
    { return taxableAnnContrib; }

  public void setTaxableAnnContrib(double taxableAnnContrib)
    { this.taxableAnnContrib = taxableAnnContrib; }

  public boolean isMarried() 
    { return married; }

  public void setMarried(boolean married)
    { this.married = married; }

  public boolean isSpouse()
    { return isSpouse; }

  public void setIsSpouse(boolean isSpouse)
    { this.isSpouse = isSpouse; }

  /**
   * Sums the base benefit amounts as stored, without applying the adjustment or survivor factors.
   */
  double getBaseRetirIncome()
    { return socSec + otherRetInc; }

  public int getRetirYear()
    { return retirYear; }

  public int getDeathYear()
    { return deathYear; }

  /**
   * A null loan is ignored. A clone is stored, so later changes to the caller's object do not
   * reach this retiree.
   */
  public void addLoan401k(MLLoan401k loan)
  {
    if(loan == null) return;
    if(loans401k == null)
      loans401k = new ArrayList(maxLoans401k);

    loans401k.add(loan.clone());
  }

  /**
   * Returns a new list of clones, or null when no loan was ever added, so changes made through the
   * result never touch the loans stored here.
   */
  public List getLoans401k()
  {
    if(loans401k != null)
    {
      List loansClones = new ArrayList(loans401k.size()); 
      for(int i=0; i<loans401k.size(); i++)
        loansClones.add( ((MLLoan401k)(loans401k.get(i))).clone());
      return loansClones;
    }
    return null;
  }

  /**
   * Object.clone would leave both retirees sharing one loan list, so the copy receives its own
   * cloned list.
   */
  public Object clone()
  {
    Object aClone = null;
    try{
        aClone = super.clone();
    }catch(Exception e){}
  
    if(loans401k !=null)
      ((MLRetiree)aClone).loans401k = getLoans401k();

    return aClone;
  }

  /**
   * Zeroes all balances and contributions and drops every loan. taxDefContribRatio keeps its last
   * value.
   */
  void removeAllSavings()
  { 
    taxDefAmt = 0;
    taxDefAnnContrib = 0;
    taxableAmt = 0;
    taxableAnnContrib = 0;
    loans401k = null;
  }

  /**
   * True when any balance or contribution is positive.
   */
  boolean isSaving()
  { return (taxDefAmt + taxDefAnnContrib + taxableAmt + taxableAnnContrib) > 0;}
  
  double estimateSocSecBenefit() throws CalculatorException
  { return RetirementUtil.estimateSocSecBenefit(birthYear,  age,  socSecAge, earnings);}

  public String toString()
   { return toString("\n"); }
  
  public String toString(String newLine)
  {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(2);
    StringBuffer sb = new StringBuffer();
 
    sb.append("OUTPUT of MLRetiree::toString()");
    sb.append(newLine);
    sb.append("Married: "+String.valueOf(married));
    sb.append(newLine);
    sb.append("Is a spouse: "+String.valueOf(isSpouse));
    sb.append(newLine);

    if(gender == MLRetiree.MALE)
      sb.append("Gerder: male");
    else if(gender == MLRetiree.FEMALE)
      sb.append("Gerder: female");
    else if(gender == MLRetiree.UNKNOWN_GENDER)
      sb.append("Gerder: unknown");
    else
      sb.append("Gerder: UNDEFINED");

    sb.append(newLine);
    
    sb.append("Current Age: "+String.valueOf(age));
    sb.append(newLine);
    sb.append("Year of Birth: "+String.valueOf(birthYear));
    sb.append(newLine);
    sb.append("Desired retirement age: "+String.valueOf(retirAge));
    sb.append(newLine);
    sb.append("Retirement year: "+String.valueOf(retirYear));
    sb.append(newLine);
    sb.append("Life expectancy: "+String.valueOf(deathAge));
    sb.append(newLine);
    sb.append("Death year: "+String.valueOf(deathYear));
    sb.append(newLine);
    sb.append("Age when Social Security begins: "+String.valueOf(socSecAge));
    sb.append(newLine);
    sb.append("Age when other retirement income begins: "+String.valueOf(otherRetIncAge));
    sb.append(newLine);
    sb.append("Current earnings: $"+nf.format(earnings));
    sb.append(newLine);
    sb.append("Annual Soc. Sec. benefit: $"+nf.format(socSec));
    sb.append(newLine);
    // The survivor factors print as raw doubles multiplied by 100: 0.5 prints as 50.0%.
    sb.append("Surviving spouse gets "+socSecSurvivFactor*100+"% of Soc. Sec.");
    sb.append(newLine);
    sb.append("Annual other retir. income (pension,annuities, etc): $"+nf.format(otherRetInc));
    sb.append(newLine);
    sb.append("Annual other retir. income adjustment factor (inflation adjustment, etc): "+otherRetIncAdjFactor);
    sb.append(newLine);
    sb.append("Surviving spouse gets "+otherRetIncSurvivFactor*100+"% of other retir. income (pension,annuities, etc)");
    sb.append(newLine);
    // Account balances and contributions are appended as raw doubles, without the two-decimal
    // formatting used above.
    sb.append("Current tax deferred accounts: $"+taxDefAmt);
    sb.append(newLine);
    sb.append("Annual contrib. to tax deferred accounts: $"+taxDefAnnContrib);
    sb.append(newLine);
    sb.append("Tax deferred contribution as earnings pct: "+nf.format(100*taxDefContribRatio)+"%");
    sb.append(newLine);
    sb.append("Current taxable accounts: $"+taxableAmt);
    sb.append(newLine);
    sb.append("Annual contrib. to taxable accounts: $"+taxableAnnContrib);
    sb.append(newLine);

    // Each loan appends its own block, using the same line separator.
    if(loans401k!=null)
    {
      for(int i=0; i< loans401k.size();i++)
        sb.append(((MLLoan401k)(loans401k.get(i))).toString(newLine));
    }

    return sb.toString();
  }


}
