/*
 * JAXB root element userCallInsertRequest extending AuthRequest. It carries the same fields as
 * UserCall except callId, and none of them is required; UserCallInsertResponse carries a callId
 * back.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallInsertRequest", namespace="")
@XmlType(name="userCallInsertRequest", namespace="")
public class UserCallInsertRequest extends AuthRequest {
	private String _address;
	/**
	 * dateCall maps to xs:dateTime, and the Date reference stays null when the element is absent.
	 */
	private Date _dateCall;
	/**
	 * Unlike address and dateCall, the primitive fields cannot show absence. An omitted duration,
	 * incoming, read or status reads as 0 or false, the same as an explicit 0 or false.
	 */
	private int _duration;
	private boolean _incoming;
	private boolean _read;
	private int _status;

	public UserCallInsertRequest(){}

    @XmlElement(name="address", namespace="")
	public String getAddress(){
		return _address;
	}

    @XmlElement(name="dateCall", namespace="")
	public Date getDateCall(){
		return _dateCall;
	}

    @XmlElement(name="duration", namespace="")
	public int getDuration(){
		return _duration;
	}

    @XmlElement(name="incoming", namespace="")
	public boolean getIncoming(){
		return _incoming;
	}

    @XmlElement(name="read", namespace="")
	public boolean getRead(){
		return _read;
	}

    @XmlElement(name="status", namespace="")
	public int getStatus(){
		return _status;
	}

	public void setAddress(String address){
		_address = address;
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
