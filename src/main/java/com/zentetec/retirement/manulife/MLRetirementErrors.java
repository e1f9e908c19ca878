/*
 * Error-code constants for the retirement calculator. Each is a bare code string that the engine
 * concatenates after its errPrefix before passing it to CalculatorException. Most input codes come
 * in pairs, with a SPOUSE_ version for the same check on the spouse. The engine shown here uses
 * UNDEF_PERSON and INVALID_EXPECTED_RETURN from this class and writes its other codes as inline
 * literals.
 */
package com.zentetec.retirement.manulife;

/**
 * String constants associated with exceptions. The engine prefixes them with
 * its "errPrefix".
 */
public class MLRetirementErrors
{

  /**
   * Each value equals its constant's name, so a code read from an exception message maps straight
   * back to the constant.
   */
  public static final String UNDEF_GENDER = "UNDEF_GENDER";

  public static final String SPOUSE_UNDEF_GENDER = "SPOUSE_UNDEF_GENDER";

  public static final String INVALID_AGE = "INVALID_AGE";

  public static final String SPOUSE_INVALID_AGE = "SPOUSE_INVALID_AGE";

  public static final String INVALID_BIRTH_YEAR = "INVALID_BIRTH_YEAR";

  public static final String SPOUSE_INVALID_BIRTH_YEAR = "SPOUSE_INVALID_BIRTH_YEAR";

  public static final String INVALID_DEATH_AGE = "INVALID_DEATH_AGE";

  public static final String SPOUSE_INVALID_DEATH_AGE = "SPOUSE_INVALID_DEATH_AGE";

  public static final String INVALID_RETIR_AGE = "INVALID_RETIR_AGE";

  public static final String SPOUSE_INVALID_RETIR_AGE = "SPOUSE_INVALID_RETIR_AGE";

  public static final String INVALID_SOCSEC_AGE = "INVALID_SOCSEC_AGE";

  public static final String SPOUSE_INVALID_SOCSEC_AGE = "SPOUSE_INVALID_SOCSEC_AGE";

  public static final String INVALID_OTHER_RETIR_INC_AGE = "INVALID_OTHER_RETIR_INC_AGE";

  public static final String SPOUSE_INVALID_OTHER_RETIR_INC_AGE = "SPOUSE_INVALID_OTHER_RETIR_INC_AGE";

  public static final String INVALID_EARNINGS = "INVALID_EARNINGS";

  public static final String SPOUSE_INVALID_EARNINGS = "SPOUSE_INVALID_EARNINGS";

  public static final String INVALID_SOCSEC = "INVALID_SOCSEC";

  public static final String SPOUSE_INVALID_SOCSEC = "SPOUSE_INVALID_SOCSEC";

  public static final String INVALID_OTHER_RETIR_INC = "INVALID_OTHER_RETIR_INC";

  public static final String SPOUSE_INVALID_OTHER_RETIR_INC = "SPOUSE_INVALID_OTHER_RETIR_INC";

  /**
   * The tax-deferred and taxable codes separate the existing balance (AMT) from the yearly
   * contribution (ANN_CONTRIB).
   */
  public static final String INVALID_TAX_DEFERRED_AMT = "INVALID_TAX_DEFERRED_AMT";

  public static final String SPOUSE_INVALID_TAX_DEFERRED_AMT = "SPOUSE_INVALID_TAX_DEFERRED_AMT";

  public static final String INVALID_TAX_DEFERRED_ANN_CONTRIB = "INVALID_TAX_DEFERRED_ANN_CONTRIB";

  public static final String SPOUSE_INVALID_TAX_DEFERRED_ANN_CONTRIB = "SPOUSE_INVALID_TAX_DEFERRED_ANN_CONTRIB";

  public static final String INVALID_TAXABLE_AMT = "INVALID_TAXABLE_AMT";

  public static final String SPOUSE_INVALID_TAXABLE_AMT = "SPOUSE_INVALID_TAXABLE_AMT";

  public static final String INVALID_TAXABLE_ANN_CONTRIB = "INVALID_TAXABLE_ANN_CONTRIB";

  public static final String SPOUSE_INVALID_TAXABLE_ANN_CONTRIB = "SPOUSE_INVALID_TAXABLE_ANN_CONTRIB";

  /**
   * Distinct from the engine's inline code SPOUSE_NO_EARNINGS_POSITIVE_CONTRIB, which covers a
   * spouse with contributions but no earnings.
   */
  public static final String CONTRIBS_EXCEED_EARNINGS = "CONTRIBS_EXCEED_EARNINGS";

  public static final String SPOUSE_CONTRIBS_EXCEED_EARNINGS = "SPOUSE_CONTRIBS_EXCEED_EARNINGS";

  public static final String BORROWING_EXCEEDS_TAXDEF_BALANCE = "BORROWING_EXCEEDS_TAXDEF_BALANCE";

  public static final String SPOUSE_BORROWING_EXCEEDS_TAXDEF_BALANCE = "SPOUSE_BORROWING_EXCEEDS_TAXDEF_BALANCE";

  // ----- Retirement Engine non-invalid parameter errors --------

  public static final String UNDEF_PERSON = "UNDEF_PERSON";

  /**
   * Codes in this group describe a missing or inconsistent retiree rather than a single field out
   * of range.
   */
  public static final String INVALID_STATE_PERSON = "INVALID_STATE_PERSON";

  public static final String UNDEF_SPOUSE = "UNDEF_SPOUSE";

  public static final String INVALID_STATE_SPOUSE = "INVALID_STATE_SPOUSE";

  public static final String INVALID_EARNINGS_OPTIM = "INVALID_EARNINGS_OPTIM";

  // ---- warning errors

  public static final String INCOME_NEED_ENDLESS_OPTIMIZATION = "INCOME_NEED_ENDLESS_OPTIMIZATION";

  /**
   * Codes in this group report optimization outcomes, as opposed to invalid inputs.
   */
  public static final String GOAL_NOT_REACHED_FOR_ZERO_INCOME_NEED = "GOAL_NOT_REACHED_FOR_ZERO_INCOME_NEED";

  public static final String CONTRIB_RATIO_ENDLESS_OPTIMIZATION = "CONTRIB_RATIO_ENDLESS_OPTIMIZATION";

  /**
   * Used by the engine when the expected return is undefined or not positive.
   */
  public static final String INVALID_EXPECTED_RETURN = "INVALID_EXPECTED_RETURN";

  // ----- Portfolio parameter errrors ------------

  public static final String INVALID_HOLDING_PERIOD = "INVALID_HOLDING_PERIOD";

  // ----- Internal class (utility functions) errrors -------------

  public static final String INVALID_MONTHLY_PAYMENT = "INVALID_MONTHLY_PAYMENT";

  /**
   * Codes in this group belong to the payment and principal utility calculations rather than to
   * retiree or portfolio inputs.
   */
  public static final String INVALID_MONTHS_REMAINING = "INVALID_MONTHS_REMAINING";

  public static final String INVALID_INITIAL_PRINCIPAL = "INVALID_INITIAL_PRINCIPAL";

  public static final String INVALID_INTEREST_RATE = "INVALID_INTEREST_RATE";

}
