package com.zentetec.retirement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.zentetec.calculator.CalculatorException;
import org.junit.function.ThrowingRunnable;

/**
 * Test helper: asserts that a call throws a CalculatorException with the given error code.
 */
public class ErrCodes
{
   public static void assertErrCode(String code, ThrowingRunnable call)
   {
      assertEquals(code, assertThrows(CalculatorException.class, call).getErrCode());
   }
}
