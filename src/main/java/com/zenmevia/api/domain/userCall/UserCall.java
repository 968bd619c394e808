/*
 * Serializable call record bound by JAXB as the nested type userCall with no root element, so it
 * is marshalled inside a containing document such as the calls array of UserCallGetCallsResponse.
 * Every property is a required element, read through its getter and written through its setter.
 */
package com.zenmevia.api.domain.userCall;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="userCall", namespace="")
public class UserCall implements Serializable {
	private String _address;
	private int _callId;
	/**
	 * java.util.Date maps to an xs:dateTime element, so the time of day is kept, not just the
	 * date.
	 */
	private Date _dateCall;
	private int _duration;
	private boolean _incoming;
	private boolean _read;
	/**
	 * Unlike in UserCallUpdateRequest, status and duration are primitives here, so a listed call
	 * always has a value for them, 0 if never set.
	 */
	private int _status;

	public UserCall(){}

    @XmlElement(name="address", namespace="", required=true)
	public String getAddress(){
		return _address;
	}

    @XmlElement(name="callId", namespace="", required=true)
	public int getCallId(){
		return _callId;
	}

    @XmlElement(name="dateCall", namespace="", required=true)
	public Date getDateCall(){
		return _dateCall;
	}

    @XmlElement(name="duration", namespace="", required=true)
	public int getDuration(){
		return _duration;
	}

    @XmlElement(name="incoming", namespace="", required=true)
	public boolean getIncoming(){
		return _incoming;
	}

    @XmlElement(name="read", namespace="", required=true)
	public boolean getRead(){
		return _read;
	}

    @XmlElement(name="status", namespace="", required=true)
	public int getStatus(){
		return _status;
	}

	public void setAddress(String address){
		_address = address;
	}

	public void setCallId(int callId){
		_callId = callId;
	}

	public void setDateCall(Date dateCall){
		_dateCall = dateCall;
	}

	public void setDuration(int duration){
		_duration = duration;
	}

	public void setIncoming(boolean incoming){
		_incoming = incoming;
	}

	public void setRead(boolean read){
		_read = read;
	}

	public void setStatus(int status){
		_status = status;
	}
}
