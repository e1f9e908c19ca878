package com.zentetec.retirement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zentetec.calculator.CalculatorException;

/**
 * Test helper: asserts that a call throws a CalculatorException with the given error code.
 */
public class ErrCodes
{
   public interface Call
   {
      void run() throws CalculatorException;
   }

   public static void assertErrCode(String code, Call call)
   {
      try
      {
         call.run();
         fail("expected " + code);
      }
      catch (CalculatorException e)
      {
         assertEquals(code, e.getErrCode());
      }
   }
}
