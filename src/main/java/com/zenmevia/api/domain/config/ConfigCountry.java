/*
 * Holds one country's configuration as a JAXB-bound bean: each private field is read through a
 * getter annotated with @XmlElement and written through a matching setter. Marshalling reads the
 * getters and unmarshalling fills the setters. It has no @XmlRootElement, so it only appears
 * nested, as the items of ConfigGetCountriesResponse.getCountries. Because it is Serializable,
 * instances can also pass through Java serialization.
 */
package com.zenmevia.api.domain.config;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType (name = "configCountry", namespace = "")
public class ConfigCountry implements Serializable
{
	private String _code;
	private String _currency;
	// The int and boolean fields can't be absent. An element missing from the XML leaves them at 0
	// or false, which looks the same as an explicit 0 or false. The String fields stay null, and
	// their elements are left out when marshalled.
	private int _dialPrefix;
	private int _id;
	private boolean _loginEnabled;
	// Kept as a raw string; nothing here compiles it or checks it as a pattern.
	private String _numberValidRegex;
	private int _registrationFreeSms;
	private int _registrationMode;
	private boolean _smsEnabled;
	private String _smsRecipientAddress;
	private String _smsRecipientAddressCdma;
	
	@XmlElement (name = "code", namespace = "")
	public String getCode()
	{
		return _code;
	}

	@XmlElement (name = "currency", namespace = "")
	public String getCurrency()
	{
		return _currency;
	}

	@XmlElement (name = "dialPrefix", namespace = "")
	public int getDialPrefix()
	{
		return _dialPrefix;
	}

	@XmlElement (name = "id", namespace = "")
	public int getId()
	{
		return _id;
	}

	@XmlElement (name = "loginEnabled", namespace = "")
	public boolean getLoginEnabled()
	{
		return _loginEnabled;
	}

	@XmlElement (name = "numberValidRegex", namespace = "")
	public String getNumberValidRegex()
	{
		return _numberValidRegex;
	}

	@XmlElement (name = "registrationFreeSms", namespace = "")
	public int getRegistrationFreeSms()
	{
		return _registrationFreeSms;
	}

	@XmlElement (name = "registrationMode", namespace = "")
	public int getRegistrationMode()
	{
		return _registrationMode;
	}

	@XmlElement (name = "smsEnabled", namespace = "")
	public boolean getSmsEnabled()
	{
		return _smsEnabled;
	}

	@XmlElement (name = "smsRecipientAddress", namespace = "")
	public String getSmsRecipientAddress()
	{
		return _smsRecipientAddress;
	}

	@XmlElement (name = "smsRecipientAddressCdma", namespace = "")
	public String getSmsRecipientAddressCdma()
	{
		return _smsRecipientAddressCdma;
	}

	// Setters carry no annotation but are still needed. JAXB binds each getter/setter pair as one
	// property, and without the setter the value couldn't be filled in on unmarshal.
	public void setCode(String code)
	{
		_code = code;
	}

	public void setCurrency(String currency)
	{
		_currency = currency;
	}

	public void setDialPrefix(int dialPrefix)
	{
		_dialPrefix = dialPrefix;
	}

	public void setId(int id)
	{
		_id = id;
	}

	public void setLoginEnabled(boolean loginEnabled)
	{
		_loginEnabled = loginEnabled;
	}

	public void setNumberValidRegex(String numberValidRegex)
	{
		_numberValidRegex = numberValidRegex;
	}

	public void setRegistrationFreeSms(int registrationFreeSms)
	{
		_registrationFreeSms = registrationFreeSms;
	}

	public void setRegistrationMode(int registrationMode)
	{
		_registrationMode = registrationMode;
	}

	public void setSmsEnabled(boolean smsEnabled)
	{
		_smsEnabled = smsEnabled;
	}

	public void setSmsRecipientAddress(String smsRecipientAddress)
	{
		_smsRecipientAddress = smsRecipientAddress;
	}

	public void setSmsRecipientAddressCdma(String smsRecipientAddressCdma)
	{
		_smsRecipientAddressCdma = smsRecipientAddressCdma;
	}
}
