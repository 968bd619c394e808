/*
 * Root response carrying the list of ConfigCountry entries.
 */
package com.zenmevia.api.domain.config;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "configGetCountriesResponse", namespace = "")
@XmlType (name = "configGetCountriesResponse", namespace = "")
public class ConfigGetCountriesResponse extends Response
{
	// Each item becomes one repeated countries element with no wrapper. A null or empty array
	// writes none, and reading none back leaves the field null.
	private ConfigCountry[] _countries;
	
	@XmlElement (name = "countries", namespace = "")
	public ConfigCountry[] getCountries()
	{
		return _countries;
	}

	public void setCountries(ConfigCountry[] countries)
	{
		_countries = countries;
	}
}
