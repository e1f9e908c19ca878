/*
 * Loads the retirement engine settings once, when the class is initialized, into one shared
 * instance reached through getInstance. The constructor first builds a typed default map. It then
 * reads a properties resource named by the system property retirement.globals.config, or
 * MLRetirement.properties when that property is unset, converting each value to the type its key
 * has in the defaults, and checks that every default key is present. Any failure in that sequence
 * clears the loaded map, so the finally block either falls back to the defaults or throws;
 * otherwise it prints the settings unless GLOBALS_TO_SYSOUT turns that off.
 */
package com.zentetec.retirement;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * @class RetirementGlobals
 *
 * @desc Singleton holding the retirement engine configuration, loaded from
 * a properties file on the classpath.
 */
public class RetirementGlobals
{
   public static final double UNDEF_DOUBLE = -9999.99;

   /**
    * Created eagerly during class initialization, so the configuration is read once; an exception
    * thrown from the constructor surfaces as an ExceptionInInitializerError on first use of the
    * class.
    */
   private static RetirementGlobals _globals = new RetirementGlobals();

   /**
    * Active settings keyed by property name; values are Double, Integer or String depending on the
    * type of the matching default entry.
    */
   private Map _map;

   /**
    * Typed defaults that serve three roles: fallback settings, the type each loaded value is
    * parsed into, and the set of keys the config file must contain.
    */
   private Map _defMap;

   /**
    * Ordered earnings-growth ranges; RetirementUtil takes the first range whose upper bound is at
    * or above the age, so list order matters.
    */
   private List _realEarnGrowthInfo;

   private Object _lock = new Object();

   /**
    * While false, a failed load ends in IllegalStateException instead of falling back to _defMap.
    */
   private boolean _loadDefaultConfig = false;

   private RetirementGlobals()
   {
      String configPath = null;
      synchronized(_lock)
      {
         if (_defMap == null)
         {
            // Built before loading because loadPropMap reads it for value types and validateConfig
            // reads it for required keys.
            _defMap = loadDefaultPropMap();
         }

         if ((_map != null) && (_realEarnGrowthInfo != null))
            return;

         try
         {
            configPath = System.getProperty("retirement.globals.config");

            if (configPath == null)
            {
               System.err.println("\nRetirementGlobals: System property 'retirement.globals.config' not set.");
               System.err.println("RetirementGlobals: Trying to load via default config file "
                  + "'MLRetirement.properties' from classpath.");

               configPath = "MLRetirement.properties";
            }

            _map = loadPropMap(configPath);

            _realEarnGrowthInfo = loadDefaultRealEarnGrowthInfo();

            // A missing default key raises IOException here, which lands in the IOException
            // handler and clears _map.
            validateConfig();
         }
         catch (FileNotFoundException e)
         {
            System.err.println("\nRetirementGlobals: Error reading retirement engine config. "
               + "FileNotFoundException: " + e.getMessage());
            _map = null;
         }
         catch (IOException e)
         {
            System.err.println("\nRetirementGlobals: Error reading retirement engine config. "
               + "IOException: " + e.getMessage());
            _map = null;
         }
         catch (Exception e)
         {
            System.err.println("\nRetirementGlobals: Error reading retirement engine config. "
               + "Exception: " + e.getMessage());
            _map = null;
         }
         finally
         {
            String updateMsg = "";

            // _map is null here only when one of the handlers above cleared it.
            if (_map == null)
            {
               if (_loadDefaultConfig)
               {
                  _map = _defMap;

                  updateMsg += "\nRetirement engine config file problem. Loading default " +
                     "retirement engine config properties.";

                  System.out.println(updateMsg + "\n\n" + toString());
                  System.err.println(updateMsg + "\n\n" + toString());
               }
               else
                  throw new IllegalStateException("Failed to load retirement engine config.");
            }
            else
            {
               updateMsg += "\nLoading retirement engine config properties from file " +
                  configPath;

               // A missing flag means print; after trimming, an empty value or one starting with f
               // or F suppresses output, so "false" is silent while "no" still prints.
               String printToSysout = _map.get("GLOBALS_TO_SYSOUT") == null ?
                  "TRUE" : (String) _map.get("GLOBALS_TO_SYSOUT");
               printToSysout = printToSysout.trim();

               if (printToSysout.length() <= 0 ||
                   printToSysout.charAt(0)=='f' ||
                   printToSysout.charAt(0)=='F')
               {
                  // don't print to sysout
               }
               else
               {
                  System.out.println(updateMsg + "\n\n" + toString());
                  System.err.println(updateMsg + "\n\n" + toString());
               }
            }
         }
      }

      return;
   }

   private Map loadPropMap(String configPath) throws IOException, FileNotFoundException,
      Exception
   {
      Properties prop;

      // Rejects null and empty paths before touching the classpath.
      if ((configPath == null) || (configPath.equals("")))
         throw new IOException("System property 'retirement.globals.config' " +
            "for config files path not set.");

      InputStream is = null;
      try
      {
         prop = new Properties();
         // A leading slash makes getResourceAsStream resolve from the classpath root rather than
         // this class's package, so MLRetirement.properties becomes /MLRetirement.properties; a
         // path starting with a backslash is left unchanged.
         if(configPath.charAt(0) != '\\' && configPath.charAt(0) != '/') {
             configPath = "/" + configPath;
         }
         is = this.getClass().getResourceAsStream(configPath);
         // When the resource is not found the stream is null and Properties.load throws
         // NullPointerException, which the constructor's generic Exception handler catches.
         prop.load(is);
      }
      finally
      {
          if(is != null) {
              is.close();
          }
      }

      Map map = new Hashtable();

      for (Iterator i = prop.keySet().iterator(); i.hasNext(); )
      {
         String key = (String) i.next();
         String propval = ((String) prop.get(key)).trim();

         // The default entry's type decides the parse: a key whose default is Double gets new
         // Double of the text, so "0.03" becomes 0.03, and unparsable text throws
         // NumberFormatException. Keys absent from the defaults, such as GLOBALS_TO_SYSOUT, stay
         // trimmed strings.
         Object val = _defMap.get(key);

         if (val instanceof Double)
            map.put(key, new Double(propval));
         else if (val instanceof Integer)
            map.put(key, new Integer(propval));
         else
            map.put(key, propval);
      }

      return map;
   }

   private List loadRealEarnGrowthInfo(Map map) // TODO
   {
      return null;
   }

   private List loadDefaultRealEarnGrowthInfo()
   {
      // Two ranges: 2.3% real growth through age 49, then no growth from 50 up; the very large
      // upper bound lets the second range match any realistic age.
      List growthList = new Vector();

      EarningsGrowthRange egRange =
         new EarningsGrowthRange(0, 49, 0.023, true);
      growthList.add(egRange);

      egRange =
         new EarningsGrowthRange(50, 1000000, 0.0, true);
      growthList.add(egRange);

      return growthList;
   }


   private Map loadDefaultPropMap()
   {
      // A Properties instance used as a plain Map; its Double and Integer values fix the types
      // that loadPropMap parses into and the getters cast to.
      Map map = new Properties();

      map.put("INFLATION", new Double(0.024));
      map.put("INFLATION_ADJ_ANNUITY_RETURN", new Double(0.035));
      map.put("INCOME_TAX_RATE", new Double(0.35));
      map.put("EQUITY_TURNOVER_RATE", new Double(1.0));
      map.put("CAPITAL_GAINS_TAX_RATE", new Double(0.20));
      map.put("SOCSEC_SURVIVOR_FACTOR", new Double(0.5));
      map.put("AVERAGE_SOCSEC", new Double(15528));

      map.put("MALE_LIFE_EXPECTANCY", new Integer(83));
      map.put("FEMALE_LIFE_EXPECTANCY", new Integer(85));
      map.put("MIN_AGE", new Integer(1));
      map.put("MAX_DEATH_AGE", new Integer(150));
      map.put("MIN_SOCSEC_AGE", new Integer(62));
      map.put("MAX_SOCSEC_CREDIT_AGE", new Integer(69));

      map.put("DEFAULT_RETIR_INCOME_NEED", new Double(50000));

      return map;
   }

   private void validateConfig() throws IOException
   {
      // Collects every missing key so that one exception reports them all.
      String collectedErr = "";
      Set keys = _defMap.keySet();

      for (Iterator i = keys.iterator(); i.hasNext(); )
      {
         String key = (String) i.next();
         if (_map.get(key) == null)
            collectedErr += "\nProperty " + key + " not set in the config file.";
      }

      if ((collectedErr != null) && (collectedErr.length() > 0))
         throw new IOException("\nConfiguration error: \n" + collectedErr);

      return;
   }

   public static RetirementGlobals getInstance()
   {
      return _globals;
   }

   /**
    * Returns the stored object as is: a Double, Integer or String, or null for an unknown key.
    */
   public Object getProperty(String key)
   {
      return _map.get(key);
   }

   public double getInflation()
   {
      // The cast holds because loadPropMap parses INFLATION as a Double to match its default; the
      // other typed getters rely on the same rule.
      return ((Double) _map.get("INFLATION")).doubleValue();
   }

   public double getInflationAdjAnnuityReturn()
   {
      return ((Double) _map.get("INFLATION_ADJ_ANNUITY_RETURN")).doubleValue();
   }

   public double getIncomeTaxRate()
   {
      return ((Double) _map.get("INCOME_TAX_RATE")).doubleValue();
   }

   public double getCapitalGainsTaxRate()
   {
      return ((Double) _map.get("CAPITAL_GAINS_TAX_RATE")).doubleValue();
   }

   public double getEquityTurnoverRate()
   {
      return ((Double) _map.get("EQUITY_TURNOVER_RATE")).doubleValue();
   }

   public double getSocSecSirvivorFactor()
   {
      return ((Double) _map.get("SOCSEC_SURVIVOR_FACTOR")).doubleValue();
   }

   public double getAverageSocSec()
   {
      return ((Double) _map.get("AVERAGE_SOCSEC")).doubleValue();
   }

   public int getMaleLifeExpectancy()
   {
      return ((Integer) _map.get("MALE_LIFE_EXPECTANCY")).intValue();
   }

   public int getFemaleLifeExpectancy()
   {
      return ((Integer) _map.get("FEMALE_LIFE_EXPECTANCY")).intValue();
   }

   public int getMinAge()
   {
      return ((Integer) _map.get("MIN_AGE")).intValue();
   }

   public int getMaxDeathAge()
   {
      return ((Integer) _map.get("MAX_DEATH_AGE")).intValue();
   }

   public int getMinSocSecAge()
   {
      return ((Integer) _map.get("MIN_SOCSEC_AGE")).intValue();
   }

   public int getMaxSocSecCreditAge()
   {
      return ((Integer) _map.get("MAX_SOCSEC_CREDIT_AGE")).intValue();
   }

   public List getRealEarnGrowthInfo()
   {
      return _realEarnGrowthInfo;
   }

   public double getDefaultRetirIncomeNeed()
   {
      return ((Double)_map.get("DEFAULT_RETIR_INCOME_NEED")).doubleValue();
   }

   public String toString(String linedelim)
   {
      String buf = _map.toString();

      // If the growth list is still null, it is filled with the defaults as a side effect, which
      // also changes what getRealEarnGrowthInfo returns.
      if (_realEarnGrowthInfo == null)
         _realEarnGrowthInfo = loadDefaultRealEarnGrowthInfo();

      for (int i = 0; i < _realEarnGrowthInfo.size(); i++)
      {
         EarningsGrowthRange erange = (EarningsGrowthRange) _realEarnGrowthInfo.get(i);
         // Each range is appended after the map dump, separated by the given delimiter.
         buf += linedelim + erange.toString();
      }

      return buf;
   }

   public String toString()
   {
      return toString("\n");
   }
}
