package com.zentetec.calculator;

/**
 * @class CalculatorException
 *
 * @desc Checked exception thrown by the calculators. The error code, when
 * given, names the fault (for example "MLRetiree:INVALID_AGE"); the message
 * describes it.
 */
public class CalculatorException extends Exception
{
   private String _errCode;

   public CalculatorException(String errCode, String message)
   {
      super(message);
      _errCode = errCode;
   }

   public CalculatorException(String message)
   {
      this(null, message);
   }

   public String getErrCode()
   {
      return _errCode;
   }
}
