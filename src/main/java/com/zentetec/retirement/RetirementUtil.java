/*
 * Static financial helpers for the retirement engine: present values of annuities and single
 * amounts, a lognormal return bound, age-based earnings growth from RetirementGlobals' growth
 * ranges and inflation, and a Social Security benefit estimate. The estimate builds on the others:
 * it walks earnings backward or forward with decrementAnnEarnings and incrementAnnEarnings until
 * they cover 35 years, averages them into a monthly figure and applies tiered percentages. It then
 * adjusts for claiming age through getStdSocSecAge and getDelayedYearCreditPct. Invalid inputs
 * raise CalculatorException with a code prefixed by errPrefix.
 */
package com.zentetec.retirement;

import com.zentetec.calculator.CalculatorException;

import java.util.Calendar;
import java.util.List;

/**
 * @class RetirementUtil
 *
 * @desc Utility class for retirement package that some of the interface
 * classes may need.
 *
 */
public class RetirementUtil
{
   private static final String errPrefix = "RetirementUtil:";

   private RetirementUtil()
   {
   }
   public static double calculatePresValOrdinaryAnnuity(double ppmtAmt, double intRate, int numPeriods)
      throws CalculatorException
   {

      if (intRate <= 0.0)
         throw new CalculatorException(errPrefix + "INVALID_INTEREST_RATE", "Interest rate must be greater than 0.");

      if (numPeriods <= 0)
         throw new CalculatorException(errPrefix + "INVALID_HOLDING_PERIOD", "Holding period must be greater than 0.");

      // Payments at period end: P times (1 - (1+r)^-n)/r; for 1000, 5% and 2 periods, (1 -
      // 1/1.1025)/0.05 = 1.8594, giving 1859.41. A rate of zero or less is rejected before it can
      // reach the division by r.
      return ppmtAmt * ((1.0 - 1/Math.pow(1.0 + intRate, numPeriods))/intRate);

   }
   public static double calculatePresValAnnuityDue(double ppmtAmt, double intRate, int numPeriods)
      throws CalculatorException
   {
      // Payments at period start earn one extra period, so 1859.41 times 1.05 gives 1952.38;
      // validation comes from the ordinary-annuity call.
      return calculatePresValOrdinaryAnnuity(ppmtAmt, intRate, numPeriods) * (1 + intRate);
   }
   public static double calculatePresValSingleAmt(double singleAmt, double intRate, int numPeriods)
      throws CalculatorException
   {
      if (intRate <= 0.0)
         throw new CalculatorException(errPrefix + "INVALID_INTEREST_RATE", "Interest rate must be greater than 0.");

      if (numPeriods <= 0)
         throw new CalculatorException(errPrefix + "INVALID_HOLDING_PERIOD", "Holding period must be greater than 0.");

      // Discounts one amount n periods: 1000 at 5% over 2 periods gives 1000/1.1025 = 907.03.
      return singleAmt * (1.0/Math.pow(1.0 + intRate, numPeriods));
   }
   public static double calculateMinInvestReturn(double expectedReturn, double expectedStdDev,
      double holdingPeriod, double certaintyLevel) throws CalculatorException
   {
      if (expectedReturn <= 0.0)
         throw new CalculatorException(errPrefix + "INVALID_EXPECTED_RETURN",
            "Expected return must be greater than 0.");

      if (holdingPeriod == 0.0)
         throw new CalculatorException(errPrefix + "INVALID_HOLDING_PERIOD", "Holding period must be greater than 0.");

      // Variance of the log return, ln(1 + (sd/(1+mean))^2); with mean 0.08 and sd 0.15 it is
      // about 0.0191.
      double contErrTerm = Math.log(1.0 + (expectedStdDev/(1.0 + expectedReturn))*
         (expectedStdDev/(1.0 + expectedReturn)));
      double expr = Math.log(1.0 + expectedReturn) - contErrTerm/2.0 +
         certaintyLevel*Math.sqrt(contErrTerm)/Math.sqrt(holdingPeriod);

      // The exponent is ln(1+mean) minus half that variance, plus certaintyLevel times the log
      // standard deviation over the square root of the holding period. With certaintyLevel 0 the
      // example gives 0.0674 and a return of 6.97%, below the 8% mean; negative certaintyLevel
      // values lower the result further.
      return Math.exp(expr) - 1.0;
   }
   public static double incrementAnnEarnings(double annEarnings, int age, boolean evalReal)
   {
      List earnGrowthInfo = RetirementGlobals.getInstance().getRealEarnGrowthInfo();

      for (int i = 0; i < earnGrowthInfo.size(); i++)
      {
         EarningsGrowthRange egRange = (EarningsGrowthRange) earnGrowthInfo.get(i);
         double inc;
         if (evalReal)
            inc = 1.0 + egRange.getAnnIncrementRate();
         else
            inc = 1.0 + egRange.getAnnIncrementRate() +
               RetirementGlobals.getInstance().getInflation();

         // Only upper bounds are compared, so the first range in list order with age at or below
         // its bound wins. With the defaults, 50000 at age 40 grows to 51150 in real terms, or to
         // 52350 nominally with 2.4% inflation; age 60 matches the zero-growth range and stays
         // 50000. An age above every bound returns the earnings unchanged.
         if (age <= egRange.getUBoundAge())
            return annEarnings * inc;
      }

      return annEarnings;
   }
   public static double decrementAnnEarnings(double annEarnings, int age, boolean evalReal)
   {
      List earnGrowthInfo = RetirementGlobals.getInstance().getRealEarnGrowthInfo();

      for (int i = 0; i < earnGrowthInfo.size(); i++)
      {
         EarningsGrowthRange egRange = (EarningsGrowthRange) earnGrowthInfo.get(i);
         double dec;
         if (evalReal)
            dec = 1.0 - egRange.getAnnIncrementRate();
         else
            dec = 1.0 - egRange.getAnnIncrementRate() -
               RetirementGlobals.getInstance().getInflation();

         // Subtracts the rate rather than dividing by 1 plus the rate, so this step only
         // approximately reverses an increment: 51150 times 0.977 is 49973.55, not 50000.
         if (age <= egRange.getUBoundAge())
            return annEarnings * dec;
      }

      return annEarnings;
   }
   public static double estimateSocSecBenefit(int birthYear, int currentAge, int socSecEligibleAge, double userEarnings)
      throws CalculatorException
   {
      double scaleFactor = 1;
      int minAge = RetirementGlobals.getInstance().getMinSocSecAge();
      int maxCreditAge = RetirementGlobals.getInstance().getMaxSocSecCreditAge();

      // Claiming age must be after the current age and no earlier than the configured minimum, 62
      // by default.
      if ((socSecEligibleAge <= currentAge) || (socSecEligibleAge < minAge))
         throw new CalculatorException(errPrefix + "INVALID_SOCSEC_AGE", "Social Secuity age must be greater than " +
            "current age but no less than " + minAge + ".");

      int baseYear = 2015;
      double deltaIncome;

      int bendpoint1 = (int) (826 * scaleFactor);
      int bendpoint2 = (int) (4980 * scaleFactor);

      int nyears = Calendar.getInstance().get(Calendar.YEAR) - baseYear;

      double stdSocSecAge = getStdSocSecAge(birthYear);

      double annEarn = userEarnings;
      int numYearsAnnIncEarn = 1;

      // shift the start age so that earnings span exactly 35 years
      for (int i = 35; (socSecEligibleAge - currentAge) != 35;)
      {
         // Moves the start age until the span to claiming age is exactly 35 years: current 40 and
         // claiming 67 steps down 8 times to age 32, deflating earnings each time, while current
         // 20 steps up 12 times, growing them.
         if ((socSecEligibleAge - currentAge) < i)
            annEarn = decrementAnnEarnings(annEarn, --currentAge, true);
         else
            annEarn = incrementAnnEarnings(annEarn, ++currentAge, true);
      }

      // Each year's earnings count only up to this cap.
      int maxIndexableEarn = (int) (117000 * scaleFactor); // per year
      deltaIncome = 0.0;
      if (annEarn > maxIndexableEarn)
         deltaIncome += maxIndexableEarn;
      else
         deltaIncome += annEarn;

      // After the shift, this loop adds 34 more years to the starting year, so numYearsAnnIncEarn
      // ends at 35 and the average below divides by 420 months.
      for (int i = currentAge + 1; i < socSecEligibleAge; i++, numYearsAnnIncEarn++)
      {
         annEarn = incrementAnnEarnings(annEarn, i, true);

         if (annEarn > maxIndexableEarn)
            deltaIncome += maxIndexableEarn;
         else
            deltaIncome += annEarn;
      }
      double aime = deltaIncome/(numYearsAnnIncEarn*12);

      double pia = 0.0;

      // Tiered monthly benefit: 90% up to the first bendpoint, 32% between the bendpoints, 15%
      // above. An average of 5000 gives 743.40 + 1329.28 + 3.00 = 2075.68.
      if (aime <= bendpoint1)
         pia +=  .90 * aime;
      else
         pia +=  .90 * bendpoint1;
      if (aime > bendpoint1)
      {
         if (aime <= bendpoint2)
            pia += .32 * (aime - bendpoint1);
         else
            pia += .32 * (bendpoint2 - bendpoint1);
      }
      if (aime > bendpoint2)
      {
         pia += .15 * (aime - bendpoint2);
      }

      double adjPct = 0.0;

      // if socSecEligibleAge < stdAge, pia is reduced by %adjPct, else it is increased by adjPct
      if (socSecEligibleAge < stdSocSecAge)
      {
         double reduction = 0.0;
         int numPreReductionPeriodYears = 3;
         // Early claiming costs 5/9% per month for the first 36 months and 5/12% after that:
         // standard age 67 and claiming at 62 gives 20 + 10 = 30%, so 70% of the benefit remains.
         if (socSecEligibleAge < (stdSocSecAge - numPreReductionPeriodYears))
         {
            reduction += numPreReductionPeriodYears * 12.0 * 5.0 / 9.0;
            reduction += (stdSocSecAge - socSecEligibleAge - numPreReductionPeriodYears) * 12.0 * 5.0 / 12.0;
         }
         else
            reduction += (stdSocSecAge - socSecEligibleAge) * 12.0 * 5.0 / 9.0;

         adjPct = reduction;
         pia *= (100.0 - adjPct)/100.0;
      }
      else if (socSecEligibleAge > stdSocSecAge)
      {
         double percDelaySocSec;
         // Delayed credit stops growing at the configured maximum credit age: born 1960 and
         // claiming at 70 with a maximum of 69 gives (69 - 67) times 8 = 16%.
         if (socSecEligibleAge >= maxCreditAge)
            percDelaySocSec = (maxCreditAge - stdSocSecAge) * getDelayedYearCreditPct(birthYear);
         else
            percDelaySocSec = (socSecEligibleAge - stdSocSecAge) * getDelayedYearCreditPct(birthYear);

         adjPct = percDelaySocSec;
         pia *= (100.0 + adjPct)/100.0;
      }

      // Converts the monthly benefit to an annual amount.
      return pia * 12;
   }
   /**
    * Births through 1937 give 65; 1938 to 1942 add two months per year, so 1940 gives 65.5; 1943
    * to 1954 give 66; 1955 to 1959 step back from 67 by two months per year before 1960, so 1957
    * gives 66.5; later births give 67.
    */
   public static double getStdSocSecAge(int birthYear)
   {
      if (birthYear <= 1937)
         return 65.0;
      else if (birthYear < 1943)
         return 65 + (birthYear - 1937) * 1.0/6;
      else if (birthYear <= 1954)
         return 66.0;
      else if (birthYear < 1960)
         return 67 - (1960 - birthYear) * 1.0/6;
      else
         return 67.0;
   }
   public static double getDelayedYearCreditPct(int birthYear)
   {
      if (birthYear <= 1924)
         return 3.0;
      else if (birthYear < 1943)
      {
         int n = birthYear - 1924;
         // An odd year offset is rounded up to even, and the integer division n/2 then adds half a
         // point per two years: 1930 gives n = 6 and 4.5%, while 1931 gives n = 8 and 5%.
         if ((n % 2) == 1)
            n += 1;
         return 3.0 + 1.0/2 * (n/2);
      }
      else
         return 8.0;
   }
}
