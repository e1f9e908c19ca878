/*
 * Checks MLRetiree.init: the defaults it fills in for ages, death age and Social Security, the
 * order in which its checks fail, a new 401k loan's principal being taken off the tax-deferred
 * balance only once, and that a retiree holding a loan survives Java serialization.
 */
package com.zentetec.retirement.manulife;

import static com.zentetec.retirement.ErrCodes.assertErrCode;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class MLRetireeTest
{
  @Test
  public void initFillsTheDefaults() throws Exception
  {
    // born this year minus 40, so after 1959: standard Social Security age 67
    MLRetiree male = Retirees.make(MLRetiree.MALE, 40, 0);
    male.init();
    assertEquals(67, male.getRetirAge());
    assertEquals(67, male.getSocSecAge());
    assertEquals(67, male.getOtherRetIncAge());
    assertEquals(83, male.getDeathAge());
    // no earnings and no benefit given: the national average
    assertEquals(15528, male.getSocSec(), 1e-9);

    MLRetiree female = Retirees.make(MLRetiree.FEMALE, 40, 50000);
    female.setRetirAge(60);
    female.setTaxDefAnnContrib(5000);
    female.init();
    assertEquals(85, female.getDeathAge());
    // Social Security can't start before 62; other income starts at retirement
    assertEquals(62, female.getSocSecAge());
    assertEquals(60, female.getOtherRetIncAge());
    // 5000 contributed out of 50000 earnings gives a ratio of 0.1.
    assertEquals(0.1, female.getTaxDefContribRatio(), 1e-12);

    MLRetiree unknown = Retirees.make(MLRetiree.UNKNOWN_GENDER, 40, 0);
    unknown.setIsSpouse(true);
    unknown.init();
    // Unknown gender yields 84, between the male 83 and the female 85.
    assertEquals(84, unknown.getDeathAge());
    // a spouse without earnings gets no benefit
    assertEquals(0, unknown.getSocSec(), 0);
  }

  @Test
  public void initReportsTheFirstFailingCheck()
  {
    // Earnings and benefit are both invalid, yet the earnings code is the one raised, so earnings
    // are checked first.
    MLRetiree r = Retirees.make(MLRetiree.MALE, 40, -1);
    r.setSocSec(-1);
    assertErrCode("MLRetiree:INVALID_EARNINGS", r::init);

    // This spouse's birth year is also wrong, yet the gender code wins, so gender is checked
    // before the birth year.
    MLRetiree spouse = Retirees.make(0, 40, 50000);
    spouse.setIsSpouse(true);
    spouse.setBirthYear(1900);
    assertErrCode("MLRetiree:SPOUSE_UNDEF_GENDER", spouse::init);

    MLRetiree wrongYear = Retirees.make(MLRetiree.MALE, 40, 50000);
    // A birth year two years away from what the age gives is rejected.
    wrongYear.setBirthYear(wrongYear.getBirthYear() - 2);
    assertErrCode("MLRetiree:INVALID_BIRTH_YEAR", wrongYear::init);

    MLRetiree late = Retirees.make(MLRetiree.MALE, 40, 50000);
    // Retiring at 90 falls past the male death age of 83.
    late.setRetirAge(90);
    assertErrCode("MLRetiree:INVALID_RETIR_AGE", late::init);
  }

  @Test
  public void newLoanIsTakenOffTheTaxDeferredBalanceOnce() throws Exception
  {
    MLRetiree r = Retirees.make(MLRetiree.MALE, 40, 50000);
    r.setTaxDefAmt(50000);
    // The new loan's 10000 principal comes off the 50000 balance; the existing loan takes nothing.
    r.addLoan401k(Retirees.loan(200, 60, 0.06, true, 10000));
    r.addLoan401k(Retirees.loan(100, 12, 0.06, false, 0));
    r.init();
    assertEquals(40000, r.getTaxDefAmt(), 1e-9);
    // A second init must not take the principal off again.
    r.init();
    assertEquals(40000, r.getTaxDefAmt(), 1e-9);
  }

  @Test
  public void retireeWithALoanSerializes() throws Exception
  {
    MLRetiree r = Retirees.make(MLRetiree.MALE, 40, 50000);
    r.addLoan401k(Retirees.loan(200, 60, 0.06, false, 0));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(r);
    MLRetiree copy = (MLRetiree) new ObjectInputStream(
        new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // The loan list is reached through its package-visible field after the round trip.
    assertEquals(200, ((MLLoan401k) copy.loans401k.get(0)).getMonthlyPayment(), 0);
  }

  @Test
  public void borrowingMoreThanTheTaxDeferredBalanceFails()
  {
    MLRetiree r = Retirees.make(MLRetiree.MALE, 40, 50000);
    r.setIsSpouse(true);
    r.setTaxDefAmt(5000);
    // The principal exceeds the balance by one cent.
    r.addLoan401k(Retirees.loan(200, 60, 0.06, true, 5000.01));
    assertErrCode("MLRetiree:SPOUSE_BORROWING_EXCEEDS_TAXDEF_BALANCE", r::init);
  }
}
