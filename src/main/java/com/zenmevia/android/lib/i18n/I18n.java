/*
 * Turns user-entered phone numbers into international "+" form using per-country tables of exit
 * codes, trunk codes and short-code lengths, and checks whether numbers are allowed, valid or
 * domestic. It also lists the current country's products and expands $-delimited tokens in
 * resource strings into prices, product names and country settings. Country data comes from
 * App.getCountryCode() and the ConfigCountries and ConfigProducts singletons. The three table
 * helpers are shared static instances, and each one caches the last country it resolved, so
 * consecutive calls for the same country reuse that result.
 */
package com.zenmevia.android.lib.i18n;

import android.content.Context;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.contact.ContactManager;
import com.zenmevia.android.lib.util.ArrayUtil;
import com.zenmevia.android.theme.util.StringUtil;
import com.zenmevia.api.domain.config.ConfigCountry;
import com.zenmevia.api.domain.config.ConfigProduct;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class I18n
{
	/**
	 * Shared by every call. Each object remembers the last country looked up, so repeated calls
	 * for one country skip the regex scan over its table.
	 */
	private static final ExitCodes EXIT_CODES = new ExitCodes();
	private static final ShortCodeLengths SHORT_CODE_LENGTHS = new ShortCodeLengths();
	private static final TrunkCodes TRUNK_CODES = new TrunkCodes();
	
	public static boolean isLoginEnabled()
	{
		return ConfigCountries.getInstance().isLoginEnabled();
	}
	
	public static boolean isSubscriptionEnabled()
	{
		// Enabled only when at least one subscription product for the current country is marked
		// available.
		return getSubscriptionProducts().size() > 0;
	}

	public static String formatPrice(double price)
	{
		// Digit layout follows the device's default locale, but the currency comes from the
		// configured country's code. Currency.getInstance throws if that code is not a known ISO
		// 4217 code.
		Currency currency = Currency.getInstance(ConfigCountries.getInstance().getCurrency());
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(currency);
		return format.format(price);
	}
	
	public static List<ConfigProduct> getSubscriptionProducts()
	{
		List<ConfigProduct> products = new ArrayList<ConfigProduct>();
		for (ConfigProduct product : ConfigProducts.getInstance().getProductsByCountryType(ConfigCountries.getInstance().getCountryId(), "subscription"))
		{
			if (product.getAvailable())
			{
				products.add(product);
			}
		}
		return products;
	}
	
	/**
	 * Unlike getSubscriptionProducts, this returns a matching product even when it is unavailable.
	 * It returns null when no code matches, and identifier must not be null.
	 */
	public static ConfigProduct getSubscriptionProduct(String identifier)
	{
		for (ConfigProduct product : ConfigProducts.getInstance().getProductsByCountryType(ConfigCountries.getInstance().getCountryId(), "subscription"))
		{
			if (identifier.equals(product.getCode()))
			{
				return product;
			}
		}
		return null;
	}

	public static List<ConfigProduct> getCreditProducts()
	{
		List<ConfigProduct> products = new ArrayList<ConfigProduct>();
		for (ConfigProduct product : ConfigProducts.getInstance().getProductsByCountryType(ConfigCountries.getInstance().getCountryId(), "credit"))
		{
			if (product.getAvailable())
			{
				products.add(product);
			}
		}
		return products;
	}

	public static String getString(Context context, int resourceId)
	{
		return replaceTokens(context, context.getString(resourceId));
	}
	
	public static String normalizeMsisdn(String msisdn)
	{
		return normalizeMsisdn(App.getCountryCode(), msisdn);
	}
	
	/**
	 * With multiple, the input is treated as a ";"-separated list that is normalized entry by
	 * entry, sorted and rejoined. For example "b;a" yields "a;b" once each entry is normalized.
	 */
	public static String normalizeMsisdn(String msisdn, boolean multiple)
	{
		if (msisdn == null)
		{
			return null;
		}
		else if (multiple)
		{
			return StringUtil.join(";", normalizeMsisdnMultiple(msisdn));
		}
		else
		{
			return normalizeMsisdn(App.getCountryCode(), msisdn);
		}
	}
	
	public static String normalizeMsisdnFilter(String msisdn)
	{
		return normalizeMsisdnFilter(App.getCountryCode(), msisdn);
	}
	
	/**
	 * Follows the same steps as normalizeMsisdn(String, String), except that "?" and "*" survive
	 * the stripping, so wildcard search patterns keep their wildcards.
	 */
	public static String normalizeMsisdnFilter(String countryCode, String msisdn)
	{
		if (msisdn == null)
		{
			return null;
		}
		else if (App.getContactManager().isAddressGroupChat(msisdn))
		{
			return msisdn;
		}
		else
		{
			// Leading spaces are dropped so that a leading "+" is still detected. Any letter marks
			// the input as a non-numeric address, which is returned untouched.
			msisdn = msisdn.replaceFirst("^ +", "");
			if (msisdn.matches(".*[a-zA-Z].*"))
			{
				return msisdn;
			}
			else
			{
				boolean startsWithPlus = msisdn.startsWith("+");
				msisdn = msisdn.replaceAll("[^\\d\\?\\*]", "");
				if (!startsWithPlus)
				{
					// Without "+", a leading exit code means the number is already international.
					// With country "US", "011 49 30 1234" becomes digits "01149301234", and "^011"
					// is removed to give "+49301234".
					Matcher exitCodeMatcher = EXIT_CODES.get(countryCode).matcher(msisdn);
					if (exitCodeMatcher.find())
					{
						msisdn = msisdn.substring(exitCodeMatcher.end());
						return "+" + msisdn;
					}
					
					ConfigCountry country = ConfigCountries.getInstance().getCountry(countryCode);
					if (country != null && country.getDialPrefix() > 0)
					{
						String prefix = "+" + country.getDialPrefix();
						
						Matcher trunkCodeMatcher = null;
						Pattern trunkCode = TRUNK_CODES.get(countryCode);
						if (trunkCode != null)
						{
							trunkCodeMatcher = trunkCode.matcher(msisdn);
						}
						// If no trunk code matches, numbers longer than the short-code length (6,
						// or 5 for AD) still get the country prefix. Shorter ones are returned as
						// bare digits with no "+", so a short code like "12345" stays dialable.
						if (trunkCodeMatcher != null && trunkCodeMatcher.find())
						{
							msisdn = msisdn.substring(trunkCodeMatcher.end());
						}
						else if (msisdn.length() > SHORT_CODE_LENGTHS.get(countryCode))
						{
							// normal number
						}
						else
						{
							return msisdn;
						}
						return prefix + msisdn;
					}
				}
				// Reached when the input already had "+", or when the country is unknown or has no
				// positive dial prefix. The remaining digits are simply prefixed with "+".
				return "+" + msisdn;
			}
		}
	}
	
	public static String normalizeMsisdn(String countryCode, String msisdn)
	{
		if (msisdn == null)
		{
			return null;
		}
		else if (App.getContactManager().isAddressGroupChat(msisdn))
		{
			return msisdn;
		}
		else
		{
			msisdn = msisdn.replaceFirst("^ +", "");
			if (msisdn.matches(".*[a-zA-Z].*"))
			{
				return msisdn;
			}
			else
			{
				boolean startsWithPlus = msisdn.startsWith("+");
				// Strips every non-digit, including "?" and "*", then runs the same exit-code,
				// trunk-code and short-code steps as the filter variant. With dial prefix 49 and
				// country "DE", "030 1234567" loses trunk "0" and becomes "+49301234567".
				msisdn = msisdn.replaceAll("\\D", "");
				if (!startsWithPlus)
				{
					Matcher exitCodeMatcher = EXIT_CODES.get(countryCode).matcher(msisdn);
					if (exitCodeMatcher.find())
					{
						msisdn = msisdn.substring(exitCodeMatcher.end());
						return "+" + msisdn;
					}
					
					ConfigCountry country = ConfigCountries.getInstance().getCountry(countryCode);
					if (country != null && country.getDialPrefix() > 0)
					{
						String prefix = "+" + country.getDialPrefix();
						
						Matcher trunkCodeMatcher = null;
						Pattern trunkCode = TRUNK_CODES.get(countryCode);
						if (trunkCode != null)
						{
							trunkCodeMatcher = trunkCode.matcher(msisdn);
						}
						if (trunkCodeMatcher != null && trunkCodeMatcher.find())
						{
							msisdn = msisdn.substring(trunkCodeMatcher.end());
						}
						else if (msisdn.length() > SHORT_CODE_LENGTHS.get(countryCode))
						{
							// normal number
						}
						else
						{
							return msisdn;
						}
						return prefix + msisdn;
					}
				}
				return "+" + msisdn;
			}
		}
	}
	
	public static long normalizeMsisdnApi(String msisdn)
	{
		return normalizeMsisdnApi(App.getCountryCode(), msisdn);
	}
	
	/**
	 * Returns 0 for null input and for any result that is not a parseable long. That includes
	 * lettered addresses, group chat addresses and digit strings too long for a long. Short codes
	 * come back as their plain digits.
	 */
	public static long normalizeMsisdnApi(String countryCode, String msisdn)
	{
		msisdn = normalizeMsisdn(countryCode, msisdn);
		if (msisdn == null)
		{
			return 0;
		}
		else
		{
			if (msisdn.startsWith("+"))
			{
				msisdn = msisdn.substring(1);
			}
			try
			{
				return Long.parseLong(msisdn);
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
	}
	
	/**
	 * The country code is read once for the whole list. Entries that fail to normalize become 0,
	 * and the numbers pass through strings before ArrayUtil converts them to a long array.
	 */
	public static long[] normalizeMsisdnApi(List<String> msisdnList)
	{
		ArrayList<String> result = new ArrayList<String>();
		String countryCode = App.getCountryCode();
		for (String msisdn : msisdnList)
		{
			result.add(String.valueOf(normalizeMsisdnApi(countryCode, msisdn)));
		}
		return ArrayUtil.convertStringArrayToLong(result);
	}
	
	/**
	 * Builds the "+" form from an API number, so 0 turns into "+0".
	 */
	public static String normalizeMsisdn(long msisdn)
	{
		return "+" + Long.toString(msisdn);
	}
	
	/**
	 * Strings under 10 characters are rejected before the country configuration is consulted. Null
	 * input throws.
	 */
	public static boolean isMsisdnValid(String msisdn)
	{
		if (msisdn.length() < 10)
		{
			return false;
		}
		else
		{
			return ConfigCountries.getInstance().isMsisdnValid(msisdn);
		}
	}
	
	public static boolean isMsisdnLoginValid(String msisdn)
	{
		if (msisdn.length() < 10)
		{
			return false;
		}
		else
		{
			return ConfigCountries.getInstance().isMsisdnLoginValid(msisdn);
		}
	}
	
	/**
	 * With no dial prefix configured, every number counts as domestic. Otherwise a single leading
	 * "+" is dropped before the prefix check, so with prefix "49", "+4930123" is domestic and
	 * "004930123" is not.
	 */
	public static boolean isMsisdnDomestic(String msisdn)
	{
		String dialPrefix = ConfigCountries.getInstance().getDialPrefix();
		if (dialPrefix == null || dialPrefix.length() == 0)
		{
			return true;
		}
		else
		{
			if (msisdn.startsWith("+"))
			{
				msisdn = msisdn.substring(1);
			}
			return msisdn.startsWith(dialPrefix);
		}
	}
	
	public static boolean isMsisdnAllowed(String msisdn)
	{
		return isMsisdnAllowed(msisdn, true);
	}
	
	/**
	 * Accepts an optional "+" followed by 3 to 20 digits, whitespace or the characters / . - ( ),
	 * so "+49 (30) 123" passes. Other strings pass only when checkIsGroup is set and they are the
	 * echo contact address or a group chat address.
	 */
	public static boolean isMsisdnAllowed(String msisdn, boolean checkIsGroup)
	{
		if (msisdn == null)
		{
			return false;
		}
		else if (msisdn.matches("\\+?[\\d\\s\\/\\.\\-\\(\\)]{3,20}"))
		{
			return true;
		}
		else if (checkIsGroup)
		{
			if (ContactManager.ECHO_CONTACT_ADDRESS.equals(msisdn))
			{
				return true;
			}
			else if (App.getContactManager().isAddressGroupChat(msisdn))
			{
				return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Each entry is normalized with the current country. Entries are sorted when there are
	 * several, so the same set of numbers in any order joins to the same string. Trailing empty
	 * entries are discarded by split.
	 */
	public static String[] normalizeMsisdnMultiple(String msisdn)
	{
		String[] split = msisdn.split(";");
		for (int i = 0; i < split.length; i++)
		{
			split[i] = normalizeMsisdn(App.getCountryCode(), split[i]);
		}
		if (split.length > 1)
		{
			Arrays.sort(split);
		}
		return split;
	}
	
	/**
	 * The position is zero-based and counts only available products, so unavailable ones do not
	 * advance the index. Position 1 returns the second available product, and null is returned
	 * when there are too few.
	 */
	private static ConfigProduct getProduct(String codePrefix, int position)
	{
		int index = 0;
		for (ConfigProduct product : ConfigProducts.getInstance().getProductsByCountryType(ConfigCountries.getInstance().getCountryId(), codePrefix))
		{
			if (product.getAvailable())
			{
				if (index == position)
				{
					return product;
				}
				else
				{
					index++;
				}
			}
		}
		return null;
	}
	
	/**
	 * Because StringTokenizer drops the "$" delimiters, plain text segments and token names alike
	 * go through the checks below. Anything left unresolved is appended without its "$" signs.
	 */
	public static String replaceTokens(Context context, String string)
	{
		StringTokenizer tokenizer = new StringTokenizer(string, "$");
		// A string with no tokens, or a single segment not wrapped in "$", is returned as is.
		// "$product.5.price$" yields one token and is still expanded.
		if (tokenizer.countTokens() == 0 || (tokenizer.countTokens() == 1 && !(string.startsWith("$") && string.endsWith("$"))))
		{
			return string;
		}
		else
		{
			StringBuilder result = new StringBuilder();
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				String[] tokenSplit = token.split("\\.");
				if (tokenSplit.length > 0)
				{
					if (tokenSplit[0].equals("product"))
					{
						ConfigProduct product = null;
						// "product.sub.0.price" has four parts and selects the first available
						// product of type "sub". "product.12.name" has three parts and looks up
						// product id 12. A part that is not numeric makes parseInt throw.
						if (tokenSplit.length == 4)
						{
							// product codePrefix position property
							product = getProduct(tokenSplit[1], Integer.parseInt(tokenSplit[2]));
						}
						else if (tokenSplit.length == 3)
						{
							// product id property
							product = ConfigProducts.getInstance().getProductById(Integer.parseInt(tokenSplit[1]));
						}
						if (product != null)
						{
							// The last part picks the property. For pricePeriod the price is
							// divided by the subscription length, so 12 over a length of 6 is
							// formatted as 2 in the country's currency.
							String type = tokenSplit[tokenSplit.length - 1];
							if (type.equals("price"))
							{
								result.append(formatPrice(product.getPrice()));
							}
							else if (type.equals("name"))
							{
								result.append(product.getName());
							}
							else if (type.equals("pricePeriod"))
							{
								result.append(formatPrice(product.getPrice() / product.getSubscriptionLength()));
							}
							else if (type.equals("length"))
							{
								result.append(product.getSubscriptionLength());
							}
							else
							{
								result.append(token);
							}
						}
						else
						{
							result.append(token);
						}
					}
					else if (tokenSplit[0].equals("country"))
					{
						if (tokenSplit[1].equals("registrationFreeSms"))
						{
							result.append(ConfigCountries.getInstance().getRegistrationFreeSms());
						}
						else
						{
							result.append(token);
						}
					}
					else if (tokenSplit[0].equals("smsPriceInfo"))
					{
						// Uses the first available "sms0" and "sms1" products. If sms0 exists and
						// sms1 is missing or has the same price, the "same" text is used; if both
						// exist with different prices, the "different" text; if only sms1 exists,
						// the international-only text. With neither, nothing is appended for this
						// token.
						ConfigProduct sms0 = getProduct("sms0", 0);
						ConfigProduct sms1 = getProduct("sms1", 0);
						if (sms0 != null)
						{
							if (sms1 == null || sms0.getPrice() == sms1.getPrice())
							{
								result.append(context.getString(
									R.string.token_sms_price_info_same_text, 
									formatPrice(sms0.getPrice())));
							}
							else
							{
								result.append(context.getString(
									R.string.token_sms_price_info_different_text, 
									formatPrice(sms0.getPrice()), formatPrice(sms1.getPrice())));
							}
						}
						else if (sms1 != null)
						{
							result.append(context.getString(
									R.string.token_sms_price_info_international_only_text, 
									formatPrice(sms1.getPrice())));
						}
					}
					else
					{
						result.append(token);
					}
				}
				else
				{
					result.append(token);
				}
			}
			return result.toString();
		}
	}
	
	/**
	 * Keys are "|" alternations of country codes, matched against the whole code by
	 * String.matches. Values are the national trunk prefixes to strip, and countries not listed
	 * get no trunk stripping.
	 */
	private static class TrunkCodes
	{
		private String countryCode = null;
		private Pattern trunkCode = null;
		private HashMap<String, String> data = new HashMap<String, String>();
		
		public TrunkCodes()
		{
			data.put("AI|AG|BS|BB|BM|CA|KY|DM|DO|GD|GU|JM|MS|PR|KN|LC|VC|TT|TC|VG|US|AS|VI", "^1");
			data.put(
				"AT|DE|CH|FR|GB|BE|FI|IE|NL|SK|SI|BG|LT|RO|SE|BA|HR|RS|TR|XK|ME|DZ|AO|AU|AZ|BD|BO|BR|KH|CL|EC|GE|GH|GG|IN|ID|IM|IL|JP|JE|JO|KE|KG|LA|LY|MY|MD|MN|NA|NP|AN|NZ|NG|PK|PY|PE|PH|SA|SL|ZA|LK|SD|SR|TW|TZ|TH|UG|AE|UY|VE|VN|YE|ZM|ZW|AF|AL|AR|AM|CU|EG|ER|ET|IR|LB|MK|MA|KP|KR|SY|UA|CN|MM|GP|CD|MQ|GF",
				"^0");
			data.put("CO", "^0(3|5|7|9)");
			data.put("HU", "^06");
			data.put("MX", "^01");
			data.put("RU|BY|KZ|TM|UZ|TJ", "^8");
		}
		
		/**
		 * Returns null for a null country or one that is not listed. A null result is cached too,
		 * so a miss is not rescanned on the next call for the same country.
		 */
		public Pattern get(String countryCode)
		{
			if (countryCode == null)
			{
				return null;
			}
			else if (this.countryCode != null && this.countryCode.equals(countryCode))
			{
				return this.trunkCode;
			}
			else
			{
				this.trunkCode = null;
				for (Map.Entry<String, String> entry : data.entrySet())
				{
					if (countryCode.matches(entry.getKey()))
					{
						this.trunkCode = Pattern.compile(entry.getValue());
						break;
					}
				}
				this.countryCode = countryCode;
				return this.trunkCode;
			}
		}
	}
	
	/**
	 * Patterns for the prefix dialled to leave each listed country. Unlisted countries and a null
	 * code fall back to "^00", so get never returns null.
	 */
	private static class ExitCodes
	{
		private static final Pattern DEFAULT_EXIT_CODE = Pattern.compile("^00");
		private String countryCode = null;
		private Pattern exitCode = null;
		private HashMap<String, String> data = new HashMap<String, String>();
		
		public ExitCodes()
		{
			// NANP
			data.put("AI|AG|BS|BB|BM|CA|KY|DM|DO|GD|GU|JM|MS|PR|KN|LC|VC|TT|TC|VG|US|AS|VI|PW", "^011");
			data.put("AU", "^0011");
			// 00 + mandatory
			data.put("BR", "^00(14|15|21|23|31)");
			data.put("BY|KZ|KG|TM|UZ|TJ", "^810");
			data.put("CL", "^1..0");
			data.put("CO", "^00(444|5|7|9)");
			data.put("CU", "^119");
			data.put("FI", "^(00|99(0|1|2|4|5(00|11|32|33|41|51|55|59|77|88|90|99)|6|77|8|9))");
			data.put("GE", "^(00|10(00|07|10|11|16|18|54|60|69))");
			data.put("GY|MN|TH", "^001");
			data.put("HK", "^00(1|60|7|8|9)");
			data.put("ID", "^00(1|7|8|9)");
			data.put("IL", "^(00|01(2|3|4|8))");
			data.put("JP", "^010");
			data.put("KE", "^00(0|5|6|7)");
			data.put("KH", "^00(1|7|8)");
			data.put("KP", "^(00|99)");
			data.put("KR", "^00(1|2|3..|5|6|7..|8)");
			data.put("NG", "^009");
			// RU
			data.put("RU", "^8(10|26|27|28|56|57|58|59)");
			data.put("SG", "^00(0|1|2|8)");
			data.put("TW", "^00(2|5|6|7|9)");
			data.put("TZ|UG", "^000");
		}
		
		/**
		 * A null code returns the default without touching the cache. Any other code is cached
		 * together with its compiled pattern.
		 */
		public Pattern get(String countryCode)
		{
			if (countryCode == null)
			{
				return DEFAULT_EXIT_CODE;
			}
			else if (this.countryCode != null && this.countryCode.equals(countryCode))
			{
				return this.exitCode;
			}
			else
			{
				this.exitCode = null;
				for (Map.Entry<String, String> entry : data.entrySet())
				{
					if (countryCode.matches(entry.getKey()))
					{
						this.exitCode = Pattern.compile(entry.getValue());
						break;
					}
				}
				if (this.exitCode == null)
				{
					this.exitCode = DEFAULT_EXIT_CODE;
				}
				this.countryCode = countryCode;
				return this.exitCode;
			}
		}
	}
	
	/**
	 * A number with no trunk code and at most this many digits is treated as a short code by the
	 * normalizers. The default is 6 and only AD is listed, with 5.
	 */
	private static class ShortCodeLengths
	{
		private String countryCode = null;
		private int shortCodeLength = 6;
		private HashMap<String, Integer> data = new HashMap<String, Integer>();
		
		public ShortCodeLengths()
		{
			// Andorra has 5 digit short codes
			data.put("AD", 5);
		}
		
		public int get(String countryCode)
		{
			if (countryCode == null)
			{
				// A null code gets the default and leaves the cached country unchanged.
				return 6;
			}
			else if (this.countryCode != null && this.countryCode.equals(countryCode))
			{
				return this.shortCodeLength;
			}
			else
			{
				this.shortCodeLength = 6;
				for (Map.Entry<String, Integer> entry : data.entrySet())
				{
					if (countryCode.matches(entry.getKey()))
					{
						this.shortCodeLength = entry.getValue();
						break;
					}
				}
				this.countryCode = countryCode;
				return this.shortCodeLength;
			}
		}
	}
}
