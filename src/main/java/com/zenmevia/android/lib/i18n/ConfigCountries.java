/*
 * Keeps the app's country settings in one shared instance, taken from a bundled raw resource, a
 * private file saved after an earlier download, or a single hard-coded entry, whichever source
 * offers the highest version. After loading, init derives a code-to-country map and two
 * phone-number patterns from the list. The current-country getters read the map, and the number
 * checks use the patterns. update downloads a newer list on a background thread, rebuilds the map
 * and patterns, and writes the list to the private file so a later load can pick it up.
 */
package com.zenmevia.android.lib.i18n;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.net.api.ConfigEndpoint;
import com.zenmevia.api.domain.config.ConfigCountry;
import com.zenmevia.api.domain.config.ConfigGetCountriesResponse;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ConfigCountries
{
   private static Logger    logger          = Logger.getLogger(ConfigCountries.class);
   
   private static ConfigCountries instance;
   
   private ConfigCountry[]  countries;
   /**
    * Keyed by each country's exact code string, so lookups here are case-sensitive, unlike
    * getCountry. init rebuilds it whenever countries changes.
    */
   private HashMap<String, ConfigCountry> countryIndex;
   /**
    * Built by init as an optional plus, then one SMS-enabled country's dial prefix plus its number
    * pattern, then any digits. The login pattern below is built the same way from login-enabled
    * countries.
    */
   private String           msisdnValidRegex;
   private String           msisdnLoginValidRegex;   
   
   /**
    * Version of the list now held. load and update replace the list only when they are offered a
    * strictly higher number.
    */
   private int              version;
   
   private Context          context;
   
   /**
    * load must run before init, because init reads the countries array that load fills.
    */
   private ConfigCountries(Context context)
   {
      this.context = context;
      
      load();
      init();
   }
   
   /**
    * A null code always passes. Otherwise the code must equal, case-sensitively, some entry's code
    * in the new list; for example "US" passes only if a "US" entry exists.
    */
   private static boolean checkCountries(String countryCode, ConfigCountry[] newCountries)
   {
      if (countryCode == null)
      {
         return true;
      }
      
      for (ConfigCountry country : newCountries)
      {
         if (countryCode.equals(country.getCode()))
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Created on first call with the application context from App.
    */
   public static ConfigCountries getInstance()
   {
      if (instance == null)
      {
         instance = new ConfigCountries(App.getContext());
      }
      return instance;
   }
   
   private void init()
   {
      countryIndex = new HashMap<String, ConfigCountry>();
      StringBuilder msisdnValidRegexBuilder = new StringBuilder();
      msisdnValidRegexBuilder.append("\\+?(");
      StringBuilder msisdnLoginValidRegexBuilder = new StringBuilder();
      msisdnLoginValidRegexBuilder.append("\\+?(");
      // These counters decide whether a "|" separator goes before the next alternative.
      int msisdnCountriesCount = 0;
      int msisdnLoginCountriesCount = 0;
      for (int i=0;i<countries.length;i++)
      {
         ConfigCountry country = countries[i];
         countryIndex.put(country.getCode(), country);
         
         if (country.getSmsEnabled())
         {
            if (msisdnCountriesCount > 0)
            {
               msisdnValidRegexBuilder.append("|");
            }
   
            // Each alternative is the dial prefix digits followed by the country's number pattern,
            // if it has one. With US (1, no pattern) first and a country with prefix 44 and
            // pattern 7, the result is \+?(1|447)\d*.
            msisdnValidRegexBuilder.append(country.getDialPrefix());
            if (country.getNumberValidRegex() != null)
            {
               msisdnValidRegexBuilder.append(country.getNumberValidRegex());
            }
            
            msisdnCountriesCount++;
         }   
         
         if (country.getLoginEnabled())
         {
            if (msisdnLoginCountriesCount > 0)
            {
               msisdnLoginValidRegexBuilder.append("|");
            }
   
            msisdnLoginValidRegexBuilder.append(country.getDialPrefix());
            if (country.getNumberValidRegex() != null)
            {
               msisdnLoginValidRegexBuilder.append(country.getNumberValidRegex());
            }
            
            msisdnLoginCountriesCount++;
         }         
      }      
      // If no country is SMS-enabled, the group stays empty, and \+?()\d* then accepts any digit
      // string with an optional plus.
      msisdnValidRegexBuilder.append(")\\d*");
      msisdnValidRegex = msisdnValidRegexBuilder.toString();
      msisdnLoginValidRegexBuilder.append(")\\d*");
      msisdnLoginValidRegex = msisdnLoginValidRegexBuilder.toString();
   }
   
   /**
    * Tries each source in turn. load(InputStream) accepts only a version above the one already
    * held, so the saved file wins only when it is newer than the bundled resource.
    */
   private void load()
   {
      boolean loaded = false;
      
      // load countries from attached resource file
      InputStream inputStream = context.getResources().openRawResource(R.raw.countries);
      if (load(inputStream))
      {
         loaded = true;
      }
      
      // load countries from saved countries.dat file
      try
      {
         inputStream = context.openFileInput("countries.dat");
         // When the saved file is not accepted, because it is not newer or cannot be read, it is
         // deleted.
         if (load(inputStream))
         {
            loaded = true;
         }
         else
         {
            // no need to keep the old file around
            context.deleteFile("countries.dat");
         }
      }
      catch (FileNotFoundException e)
      {
      }
      
      // fallback - hardcoded
      if (!loaded)
      {
         // Reached only if neither source was accepted: the list becomes a single US entry at
         // version 0.
         version = 0;
         
         countries = new ConfigCountry[1];
         countries[0] = new ConfigCountry();
         countries[0].setId(1);
         countries[0].setCode("US");
         countries[0].setCurrency("USD");
         countries[0].setDialPrefix(1);
         countries[0].setLoginEnabled(true);
         countries[0].setSmsEnabled(true);
         
         // Version 1 is above the 0 just set, so this starts a background download at once.
         update("1", null);
      }
   }
   
   /**
    * Writes the version int and then the array, the order load(InputStream) reads them back in.
    * MODE_PRIVATE replaces any earlier file.
    */
   private void save()
   {
      try
      {
         FileOutputStream fos = context.openFileOutput("countries.dat", Context.MODE_PRIVATE);
         if (fos != null)
         {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeInt(version);
            oos.writeObject(countries);
            oos.close();
         }
      }
      catch (IOException ex)
      {
         logger.error("couldn't write countries", ex);
      }
   }
   
   public ConfigCountry[] getCountries()
   {
      return countries;
   }
   
   /**
    * Linear search that ignores case, so "us" finds "US". A null or unknown code returns null.
    */
   public ConfigCountry getCountry(String countryCode)
   {
      if (countryCode != null)
      {
         for (ConfigCountry country : countries)
         {
            if (countryCode.equalsIgnoreCase(country.getCode()))
            {
               return country;
            }
         }
      }
      
      return null;
   }
   
   public String getCountryCodeByMsisdn(String msisdn)
   {
      return getCountryCodeByMsisdn(msisdn, true);
   }
   
   /**
    * Looks up the code reported by App in countryIndex and returns 0 if that code is unknown. The
    * currency, dial prefix and free SMS getters below work the same way, falling back to null or
    * 0.
    */
   public int getCountryId()
   {
      ConfigCountry country = countryIndex.get(App.getCountryCode());
      if (country != null)
      {
         return country.getId();
      }
      
      return 0;
   }
   
   public String getCurrency()
   {
      ConfigCountry country = countryIndex.get(App.getCountryCode());
      if (country != null)
      {
         return country.getCurrency();
      }
      
      return null;
   }
   
   public String getDialPrefix()
   {
      ConfigCountry country = countryIndex.get(App.getCountryCode());
      if (country != null)
      {
         return Integer.toString(country.getDialPrefix());
      }
      
      return null;
   }

   public int getRegistrationFreeSms()
   {
      ConfigCountry country = countryIndex.get(App.getCountryCode());
      if (country != null)
      {
         return country.getRegistrationFreeSms();
      }
      else
      {
         return 0;
      }
   }

   /**
    * With no country code set (null or empty), login is allowed. A code that is missing from the
    * list disables it.
    */
   public boolean isLoginEnabled()
   {
      boolean loginEnabled = true;
      
      String countryCode = App.getCountryCode();
      if ((countryCode != null) && (countryCode.length() != 0))
      {
         ConfigCountry config = countryIndex.get(countryCode);
         if (config != null)
         {
            loginEnabled = config.getLoginEnabled();
         }
         else
         {
            loginEnabled = false;
         }
      }
      
      return loginEnabled;
   }
   
   public boolean isMsisdnLoginValid(String msisdn)
   {
      // String.matches needs the whole number to fit, so "+15551234" passes \+?(1)\d* while "+x1"
      // fails.
      return msisdn.matches(msisdnLoginValidRegex);
   }
   
   public boolean isMsisdnValid(String msisdn)
   {
      return msisdn.matches(msisdnValidRegex);
   }

   /**
    * A versionString that is not a number is swallowed by the catch, and nothing happens.
    */
   public void update(final String versionString, final String countryCode)
   {
      try
      {
         final int newVersion = Integer.parseInt(versionString);
         
         if (logger.isDebugEnabled())
         {
            logger.debug("check country update - old: " + version + ", new: " + versionString + ", current country code: " + countryCode);
         }
         
         // The download and field updates run on a new thread, so the caller returns at once and
         // sees the new list only after the thread finishes.
         if (newVersion > version)
         {
            new Thread()
            {
               @Override
               public void run()
               {
                  ConfigGetCountriesResponse countries = ConfigEndpoint.getCountries();
                  if (countries.getErrorCode() == 0)
                  {
                     // The version is raised even if the list is rejected below, so a later call
                     // with the same version does not fetch again.
                     version = newVersion;
                     
                     // Keeps the new list only if it still contains the given code; for example,
                     // update("5", "DE") discards a list without "DE".
                     if ((countryCode == null) || checkCountries(countryCode, countries.getCountries()))
                     {
                        ConfigCountries.this.countries = countries.getCountries();
                     }
                     
                     // init rebuilds the index and patterns, then save stores the result for the
                     // next start.
                     init();
                     save();
                  }
               }
            }.start();
         }
      }
      catch (Exception ex)
      {
         // ignore exception
      }
   }
   
   /**
    * Walks the list in order. The first country with a pattern matching the number wins
    * immediately. Otherwise the number is matched by prefix, keeping the numerically largest
    * prefix, so "+4420" with prefixes 4 and 44 yields the code for 44. In strict mode, countries
    * with a pattern are judged only by that pattern. In loose mode they can also match by prefix,
    * but a later prefix match without a pattern then replaces them. Returns null when nothing
    * matches.
    */
   public String getCountryCodeByMsisdn(String msisdn, boolean strict)
   {
      String countryCode = null;
      int maxLength = 0;
      boolean hasRegex = false;
      for (ConfigCountry country : countries)
      {
         if (country.getNumberValidRegex() != null)
         {
            // Unlike the class-wide patterns, this one requires the plus sign.
            if (msisdn.matches("\\+" + country.getDialPrefix() + country.getNumberValidRegex() + "\\d*"))
            {
               countryCode = country.getCode();
               break;
            }
            
            if (strict)
            {
               continue;
            }
         }
         
         if (msisdn.startsWith("+" + country.getDialPrefix()))
         {
            if ((country.getDialPrefix() > maxLength) || (hasRegex && (country.getNumberValidRegex() == null)))
            {
               countryCode = country.getCode();
               maxLength = country.getDialPrefix();
               hasRegex = (country.getNumberValidRegex() != null);
            }
         }
      }
      
      return countryCode;
   }
   
   /**
    * Returns true only when the stream's version is strictly above the held one and the array was
    * read. A version that is equal or lower leaves the fields unchanged.
    */
   private boolean load(InputStream inputStream)
   {
      boolean success = false;
      
      if (inputStream != null)
      {
         try
         {
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            int countriesVersion = ois.readInt();
            // The array is read only after the version check, so a stale stream costs a single int
            // read.
            if (version < countriesVersion)
            {
               countries = (ConfigCountry[]) ois.readObject();
               
               success = true;
               
               version = countriesVersion;
            }
            ois.close();
         }
         catch (Exception e)
         {
            // Any read or cast failure counts as not loaded. The stream is closed here because the
            // close above was not reached.
            success = false;
            
            try
            {
               inputStream.close();
            }
            catch (Exception ignore)
            {
            }
            
            logger.warn("couldn't read countries: " + e.getMessage());
         }
      }
      
      return success;
   }
}
