/*
 * JAXB root element userCallUpdateRequest extending AuthRequest. It names a call by its required
 * callId and carries nullable duration, read and status values.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallUpdateRequest", namespace="")
@XmlType(name="userCallUpdateRequest", namespace="")
public class UserCallUpdateRequest extends AuthRequest {
	private int _callId;
	/**
	 * These are wrapper types, unlike the primitives in UserCall, so a request can leave any of
	 * the three out. A null value omits its element, and an absent element unmarshals to null
	 * rather than 0 or false.
	 */
	private Integer _duration;
	private Boolean _read;
	private Integer _status;

	public UserCallUpdateRequest(){}

    @XmlElement(name="callId", namespace="", required=true)
	public int getCallId(){
		return _callId;
	}

    @XmlElement(name="duration", namespace="")
	public Integer getDuration(){
		return _duration;
	}

    @XmlElement(name="read", namespace="")
	public Boolean getRead(){
		return _read;
	}

    @XmlElement(name="status", namespace="")
	public Integer getStatus(){
		return _status;
	}

	public void setCallId(int callId){
		_callId = callId;
	}

	public void setDuration(Integer duration){
		_duration = duration;
	}

	public void setRead(Boolean read){
		_read = read;
	}

	public void setStatus(Integer status){
		_status = status;
	}
}
