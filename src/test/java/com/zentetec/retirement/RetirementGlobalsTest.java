/*
 * Checks the RetirementGlobals singleton in two ways: the shipped config must yield known values,
 * and a config lacking keys must stop the class from initialising while every missing key is
 * reported on standard error. The second test loads the class again in a separate class loader
 * with a null parent, so the singleton already built in the test's own loader is not reused and
 * the static initialiser runs against the named partial file.
 */
package com.zentetec.retirement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetirementGlobalsTest
{
   @Rule
   public TemporaryFolder _tmp = new TemporaryFolder();

   @Test
   public void valuesComeFromTheShippedConfig()
   {
      RetirementGlobals g = RetirementGlobals.getInstance();
      assertEquals(0.024, g.getInflation(), 1e-12);
      assertEquals(new Double(15528), g.getProperty("AVERAGE_SOCSEC"));
      assertEquals(83, g.getMaleLifeExpectancy());
      assertEquals(85, g.getFemaleLifeExpectancy());
      assertEquals(62, g.getMinSocSecAge());
      assertEquals(50000, g.getDefaultRetirIncomeNeed(), 1e-9);
      assertEquals(2, g.getRealEarnGrowthInfo().size());
   }

   @Test
   public void configLackingKeysFailsAndReportsThem() throws Exception
   {
      File dir = _tmp.newFolder();
      FileWriter w = new FileWriter(new File(dir, "partial.properties"));
      w.write("INFLATION=0.03\nMIN_AGE=1\n");
      w.close();

      // The loader's classpath is the compiled main classes plus the temporary folder that holds
      // partial.properties.
      URL classes = RetirementGlobals.class.getProtectionDomain().getCodeSource().getLocation();
      // a fresh loader, so the singleton is built again from the named config
      URLClassLoader loader = new URLClassLoader(new URL[] {classes, dir.toURI().toURL()}, null);
      PrintStream err = System.err;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      // The property must be set before the class is initialised, since the config file is chosen
      // during static initialisation.
      System.setProperty("retirement.globals.config", "partial.properties");
      // Missing keys are reported on standard error, not in the exception, so the stream is
      // captured in memory with autoflush on.
      System.setErr(new PrintStream(captured, true));
      try
      {
         // Passing true forces static initialisation, whose failure arrives as
         // ExceptionInInitializerError carrying the loader's message as its cause.
         Class.forName(RetirementGlobals.class.getName(), true, loader);
         fail("the class must not initialise");
      }
      catch (ExceptionInInitializerError e)
      {
         assertEquals("Failed to load retirement engine config.", e.getCause().getMessage());
      }
      finally
      {
         // Restores the process-wide stream and property, so later tests see the normal stderr and
         // the default config.
         System.setErr(err);
         System.clearProperty("retirement.globals.config");
         loader.close();
      }
      String log = captured.toString();
      assertTrue(log, log.contains("Property MAX_DEATH_AGE not set in the config file."));
      assertTrue(log, log.contains("Property DEFAULT_RETIR_INCOME_NEED not set in the config file."));
      // INFLATION and MIN_AGE are present in the partial file, so they must not be reported.
      assertFalse(log, log.contains("Property INFLATION not set"));
      assertFalse(log, log.contains("Property MIN_AGE not set"));
   }
}
