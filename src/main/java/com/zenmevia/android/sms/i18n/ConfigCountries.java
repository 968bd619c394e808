/*
 * Keeps the list of supported countries and answers lookups by code, by dial prefix and for the
 * app's current country, plus two phone-number regexes built from the list. The one instance, made
 * on the first getInstance call, loads the list from a bundled raw resource and then from a file
 * in app storage, keeping the higher version. init then builds the code index and regexes. update
 * fetches a newer list from the server on a background thread, re-runs init and saves it for the
 * next load.
 */
package com.zenmevia.android.sms.i18n;

import android.content.Context;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.net.api.ConfigEndpoint;
import com.zenmevia.api.domain.config.ConfigCountry;
import com.zenmevia.api.domain.config.ConfigGetCountriesResponse;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class ConfigCountries {

	private static final String COUNTRIES_FILE_NAME = "countries.dat";
	
	private static ConfigCountries instance;
	private Context context;
	private ConfigCountry countries[];
	private HashMap<String, ConfigCountry> countryIndex;
	private String msisdnValidRegex;
	private String msisdnLoginValidRegex;
	/**
	 * Version of the list now held; load and update accept data only when its version is higher.
	 */
	private int version;

	public static ConfigCountries getInstance() {
		if (instance == null) {
			instance = new ConfigCountries(App.getContext());
		}
		return instance;
	}

	private ConfigCountries(Context context) {
		this.context = context;
		load();
		init();
	}

	public ConfigCountry[] getCountries() {
		return countries;
	}

	/**
	 * Scans the array with a case-insensitive match, unlike the countryIndex lookups below, which
	 * need the exact code.
	 */
	public ConfigCountry getCountry(final String countryCode) {
		if (countryCode != null) {
			for (ConfigCountry country : countries) {
				if (countryCode.equalsIgnoreCase(country.getCode())) {
					return country;
				}
			}
		}
		return null;
	}

	/**
	 * Expects a non-null msisdn with a leading plus. A country with its own number regex must
	 * match in full, and that ends the search at once. Countries without one match by prefix only,
	 * keeping the numerically largest prefix, so for +43660... the prefixes 4 and 43 both match
	 * and 43 wins.
	 */
	public String getCountryCodeByMsisdn(final String msisdn) {
		String countryCode = null;
		int dialPrefix = 0;
		
		for (ConfigCountry country : countries) {
			
			if (country.getNumberValidRegex() != null) {
				if (msisdn.matches("\\+" + country.getDialPrefix() + country.getNumberValidRegex() + "\\d*")) {
					countryCode = country.getCode();
					break;
				}
			} else
				// only check country prefix and use longest match
				if (msisdn.startsWith("+" + country.getDialPrefix()) && country.getDialPrefix() > dialPrefix) {
					countryCode = country.getCode();
					dialPrefix = country.getDialPrefix();
				}
			
		}
		
		return countryCode;
	}
	
	public int getCountryIdByCode(final String countryCode, boolean loginEnabled) {
		ConfigCountry country = countryIndex.get(countryCode);
		if (country != null) {
			// check if cloud login is available in country
			if (loginEnabled && !loginEnabled == country.getLoginEnabled()) {
				return 0;
			}
			return country.getId();
		}
		return 0;
	}
	
	public int getCountryId() {
		ConfigCountry country = countryIndex.get(App.getCountryCode());
		if (country != null) {
			return country.getId();
		}
		return 0;
	}

	public String getCurrency() {
		ConfigCountry country = countryIndex.get(App.getCountryCode());
		if (country != null) {
			return country.getCurrency();
		}
		return null;
	}
	
	public String getDialPrefix() {
		ConfigCountry country = countryIndex.get(App.getCountryCode());
		if (country != null) {
			return Integer.toString(country.getDialPrefix());
		}
		return null;
	}
	
	public int getRegistrationFreeSms() {
		ConfigCountry country = countryIndex.get(App.getCountryCode());
		if (country != null) {
			return country.getRegistrationFreeSms();
		}
		return 0;
	}
	
	public boolean isLoginEnabled() {
		String countryCode = App.getCountryCode();
		// A missing or empty country code counts as login enabled, while a code not in the index
		// counts as disabled.
		if (countryCode == null || countryCode.length() == 0) {
			// "Other" not known
			return true;
		} else {
			ConfigCountry country = countryIndex.get(countryCode);
			if (country != null) {
				return country.getLoginEnabled();
			}
		}
		return false;
	}
	
	public boolean isSmsEnabled() {
		ConfigCountry country = countryIndex.get(App.getCountryCode());
		if (country != null) {
			return country.getSmsEnabled();
		}
		return false;
	}
	
	public boolean isMsisdnValid(final String msisdn) {
		return msisdn.matches(msisdnValidRegex);
	}
	
	public boolean isMsisdnLoginValid(final String msisdn) {
		return msisdn.matches(msisdnLoginValidRegex);
	}

	/**
	 * A version that is not a number, or is not above the held one, does nothing, and parse errors
	 * are swallowed.
	 */
	public void update(final String _version, final String countryCode) {
		try {
			final int _versionInt = Integer.parseInt(_version);
			if (_versionInt > version) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						ConfigGetCountriesResponse response = ConfigEndpoint.getCountries();
						if (response.getErrorCode() == 0) {
							// The version advances even when the fetched list is rejected below,
							// so that version is not fetched again; init and save then run on
							// whichever list is kept.
							version = _versionInt;
							// The fetched list is used only if it contains the given country code,
							// or if the code is null.
							if (checkCountries(countryCode, response.getCountries())) {
								countries = response.getCountries();
							}
							init();
							save();
						}
					}
				};
				thread.start();
			}
		} catch (Exception e) {
		}
	}

	private void load() {
		// With version still 0, the raw resource loads if its version is above 0. The file then
		// wins only with a still higher version: raw 5 and file 7 gives 7, while a file at 5 or
		// below, or an unreadable one, is deleted.
		boolean ok = load(context.getResources().openRawResource(R.raw.countries));
		try {
			if (load(context.openFileInput(COUNTRIES_FILE_NAME))) {
				ok = true;
			} else {
				context.deleteFile(COUNTRIES_FILE_NAME);
			}
		} catch (FileNotFoundException e) {
		}
		// Neither source loaded, so fall back to a single built-in country.
		if (!ok) {
			version = 0;
			countries = new ConfigCountry[] { new ConfigCountry() };
			countries[0].setId(1);
			countries[0].setCode("AT");
			countries[0].setCurrency("EUR");
			countries[0].setDialPrefix(43);
			countries[0].setLoginEnabled(true);
			countries[0].setSmsEnabled(true);
		}
	}

	private boolean load(InputStream is) {
		if (is != null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(is);
				boolean loaded = false;
				final int _version = ois.readInt();
				// When the stream's version is not newer, the array is not read and false is
				// returned.
				if (version < _version) {
					countries = (ConfigCountry[]) ois.readObject();
					version = _version;
					loaded = true;
				}
				ois.close();
				return loaded;
			}

			catch (Exception e) {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e2) {
					}
				}
				App.warn("couldn't read countries: " + e.getMessage());
			}
		}
		return false;
	}

	private void save() {
		try {
			FileOutputStream fos = context.openFileOutput(COUNTRIES_FILE_NAME, Context.MODE_PRIVATE);
			if (fos != null) {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeInt(version);
				oos.writeObject(countries);
				oos.close();
			}
		} catch (IOException e) {
			App.error("couldn't write countries", e);
		}
	}
	
	/**
	 * Rebuilds the index and both regexes from countries, so it must run after every change to the
	 * array. Only SMS-enabled countries go into msisdnValidRegex and only login-enabled ones into
	 * msisdnLoginValidRegex, each as its dial prefix plus its optional number regex; for example,
	 * 43, and 49 with 1[5-7], give \+?(43|491[5-7])\d*. With no such country the group is empty,
	 * and any digit string matches.
	 */
	private void init() {
		countryIndex = new HashMap<String, ConfigCountry>();
		StringBuilder sbMsisdnValidRegex = new StringBuilder();
		sbMsisdnValidRegex.append("\\+?(");
		StringBuilder sbMsisdnLoginValidRegex = new StringBuilder();
		sbMsisdnLoginValidRegex.append("\\+?(");
		int c = 0;
		int cl = 0;
		for (int i = 0; i < countries.length; i++) {
			ConfigCountry country = countries[i];
			countryIndex.put(country.getCode(), country);
			if (country.getSmsEnabled()) {
				if (c > 0) { 
					sbMsisdnValidRegex.append("|");
				}
				sbMsisdnValidRegex.append(country.getDialPrefix());
				if (country.getNumberValidRegex() != null) {
					sbMsisdnValidRegex.append(country.getNumberValidRegex());
				}
				c++;
			}
			if (country.getLoginEnabled()) {
				if (cl > 0) { 
					sbMsisdnLoginValidRegex.append("|");
				}
				sbMsisdnLoginValidRegex.append(country.getDialPrefix());
				if (country.getNumberValidRegex() != null) {
					sbMsisdnLoginValidRegex.append(country.getNumberValidRegex());
				}
				cl++;
			}
		}
		msisdnValidRegex = sbMsisdnValidRegex.append(")\\d*").toString();
		msisdnLoginValidRegex = sbMsisdnLoginValidRegex.append(")\\d*").toString();
	}
	
	private static boolean checkCountries(final String countryCode, ConfigCountry[] countries) {
		if (countryCode != null) {
			for (ConfigCountry country : countries) {
				if (countryCode.equals(country.getCode())) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

}
