/*
 * Checks RetirementUtil's static helpers against hand-worked numbers: present values, the minimum
 * investment return, the Social Security age and delayed-credit tables, and the benefit estimate,
 * along with the error code each one raises on bad input.
 */
package com.zentetec.retirement;

import static com.zentetec.retirement.ErrCodes.assertErrCode;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class RetirementUtilTest
{
   @Test
   public void presentValuesMatchTheCommentsExamples() throws Exception
   {
      // At 5% over 2 periods: ordinary annuity 1000/1.05 + 1000/1.05^2 = 952.38 + 907.03 =
      // 1859.41; annuity due pays the first 1000 at once, giving 1000 + 952.38 = 1952.38; a single
      // amount is 1000/1.05^2 = 907.03.
      assertEquals(1859.41, RetirementUtil.calculatePresValOrdinaryAnnuity(1000, 0.05, 2), 0.005);
      assertEquals(1952.38, RetirementUtil.calculatePresValAnnuityDue(1000, 0.05, 2), 0.005);
      assertEquals(907.03, RetirementUtil.calculatePresValSingleAmt(1000, 0.05, 2), 0.005);
   }

   @Test
   public void presentValuesRejectInvalidRateAndPeriod()
   {
      // A zero or negative rate and a zero period are each rejected, each with its own code.
      assertErrCode("RetirementUtil:INVALID_INTEREST_RATE", () -> RetirementUtil.calculatePresValOrdinaryAnnuity(1000, 0, 2));
      assertErrCode("RetirementUtil:INVALID_HOLDING_PERIOD", () -> RetirementUtil.calculatePresValOrdinaryAnnuity(1000, 0.05, 0));
      assertErrCode("RetirementUtil:INVALID_INTEREST_RATE", () -> RetirementUtil.calculatePresValSingleAmt(1000, -0.01, 2));
      assertErrCode("RetirementUtil:INVALID_HOLDING_PERIOD", () -> RetirementUtil.calculatePresValSingleAmt(1000, 0.05, 0));
   }

   @Test
   public void minInvestReturnWorkedByHandAndItsCodes() throws Exception
   {
      // ln(1.01) log-variance, 0.44 deviations below the mean over 4 years
      assertEquals(0.022111, RetirementUtil.calculateMinInvestReturn(0.05, 0.105, 4, -0.44), 1e-6);
      // no deviation leaves the expected return
      assertEquals(0.05, RetirementUtil.calculateMinInvestReturn(0.05, 0, 1, -0.44), 1e-12);
      // A zero expected return is rejected before the holding period is looked at.
      assertErrCode("RetirementUtil:INVALID_EXPECTED_RETURN", () -> RetirementUtil.calculateMinInvestReturn(0, 0.1, 4, -0.44));
      assertErrCode("RetirementUtil:INVALID_HOLDING_PERIOD", () -> RetirementUtil.calculateMinInvestReturn(0.05, 0.1, 0, -0.44));
   }

   @Test
   public void standardSocSecAgeBrackets()
   {
      // Tested points: 65 up to 1937, two more months for each year from 1938 to 1942, 66 from
      // 1943 through 1954, two months again at 1955, and 67 by 1960.
      assertEquals(65.0, RetirementUtil.getStdSocSecAge(1937), 1e-9);
      assertEquals(65 + 2 / 12.0, RetirementUtil.getStdSocSecAge(1938), 1e-9);
      assertEquals(65 + 10 / 12.0, RetirementUtil.getStdSocSecAge(1942), 1e-9);
      assertEquals(66.0, RetirementUtil.getStdSocSecAge(1943), 1e-9);
      assertEquals(66.0, RetirementUtil.getStdSocSecAge(1954), 1e-9);
      assertEquals(66 + 2 / 12.0, RetirementUtil.getStdSocSecAge(1955), 1e-9);
      assertEquals(67.0, RetirementUtil.getStdSocSecAge(1960), 1e-9);
   }

   @Test
   public void delayedYearCreditBrackets()
   {
      // The credit rises by half a point every two birth years, from 3% at 1924 to 4.5% at 1930
      // and 5% at 1931, and stands at 8% for 1943.
      assertEquals(3.0, RetirementUtil.getDelayedYearCreditPct(1924), 1e-9);
      assertEquals(4.5, RetirementUtil.getDelayedYearCreditPct(1930), 1e-9);
      assertEquals(5.0, RetirementUtil.getDelayedYearCreditPct(1931), 1e-9);
      assertEquals(8.0, RetirementUtil.getDelayedYearCreditPct(1943), 1e-9);
   }

   @Test
   public void socSecBenefitClaimedEarlyIsReducedAndLateIsCreditedUpToTheMaxCreditAge() throws Exception
   {
      // The birth year is taken from the current year, so the person is 40 and past 1959 whenever
      // the test runs, which keeps the standard age at 67.
      int birthYear = Calendar.getInstance().get(Calendar.YEAR) - 40;
      // Earnings above the 117000 cap in all 35 years: aime 9750, pia 743.40 + 1329.28 + 715.50.
      double pia = 2788.18;
      // standard age 67; at 62: 20% + 2 * 5% reduction
      assertEquals(pia * 0.70 * 12, RetirementUtil.estimateSocSecBenefit(birthYear, 40, 62, 500000), 0.01);
      assertEquals(pia * 12, RetirementUtil.estimateSocSecBenefit(birthYear, 40, 67, 500000), 0.01);
      // at 70 the credit stops at 69: 2 years of 8%
      assertEquals(pia * 1.16 * 12, RetirementUtil.estimateSocSecBenefit(birthYear, 40, 70, 500000), 0.01);
      // Age 61 is below the minimum claiming age of 62.
      assertErrCode("RetirementUtil:INVALID_SOCSEC_AGE", () -> RetirementUtil.estimateSocSecBenefit(birthYear, 40, 61, 50000));
      // A person already 70 cannot claim at 65, an age already past.
      assertErrCode("RetirementUtil:INVALID_SOCSEC_AGE", () -> RetirementUtil.estimateSocSecBenefit(birthYear - 30, 70, 65, 50000));
   }
}
