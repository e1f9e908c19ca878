package com.zentetec.retirement;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * @class EarningsGrowthRange
 *
 * @desc Utility class to identify annual growth rates for earnings based
 * on age range of the earner. Could be used for any growth/decline.
 *
 *       Example: For ages 0 - 29 yearly growth of 3.1%
 *                For ages 30 - 49 yearly growth of 1.7%
 *                For ages 50 - 112 no growth
 */
public class EarningsGrowthRange implements Serializable
{
   /**
    * Lookups in RetirementUtil test an age only against the upper bound, so ranges are expected in
    * ascending age order.
    */
   private final int _lBoundAge;

   private final int _uBoundAge;

   /**
    * A fraction, not a percent: 0.023 prints as "2.30%" in toString.
    */
   private final double _annIncrementRate;

   private final boolean _realGrowth;

   public EarningsGrowthRange(int pLBoundAge, int pUBoundAge, double pAnnIncrementRate, boolean pRealGrowth)
   {
      _lBoundAge = pLBoundAge;
      _uBoundAge = pUBoundAge;
      _annIncrementRate = pAnnIncrementRate;
      _realGrowth = pRealGrowth;

      return;
   }
   public int getLBoundAge()
   {
      return _lBoundAge;
   }
   public int getUBoundAge()
   {
      return _uBoundAge;
   }
   public double getAnnIncrementRate()
   {
      return _annIncrementRate;
   }
   public boolean isGrowthReal()
   {
      return _realGrowth;
   }
   public String toString()
   {
      // The default-locale NumberFormat can print a decimal separator other than a dot.
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMinimumFractionDigits(2);
      nf.setMaximumFractionDigits(2);
      String growthType = _realGrowth ? "real" : "inflated";
      return "EarningsGrowthRange: " + growthType + " growth of " + nf.format(100 * _annIncrementRate) + "% "
         + " between ages " + _lBoundAge + " and " + _uBoundAge;
   }
}
