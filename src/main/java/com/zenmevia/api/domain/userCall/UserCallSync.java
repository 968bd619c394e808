/*
 * Serializable nested JAXB type userCallSync describing one call entry, used in both
 * UserCallSyncRequest and UserCallSyncResponse. Three ints are required: callId, deviceCallId and
 * operation. The call details use nullable wrappers or references, so an entry can carry only some
 * of them.
 */
package com.zenmevia.api.domain.userCall;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="userCallSync", namespace="")
public class UserCallSync implements Serializable {
	private String _address;
	private int _callId;
	private Date _dateCall;
	/**
	 * Each entry carries both a callId and a deviceCallId; UserCallSyncAck repeats this same pair.
	 */
	private int _deviceCallId;
	/**
	 * duration, incoming, read and status use Integer and Boolean rather than the primitives
	 * UserCall uses, so null stands for an absent element. JAXB leaves such elements out when
	 * marshalling a null.
	 */
	private Integer _duration;
	private Boolean _incoming;
	/**
	 * operation is required and primitive, so an omitted operation element reads as 0.
	 */
	private int _operation;
	private Boolean _read;
	private Integer _status;

	public UserCallSync(){}

    @XmlElement(name="address", namespace="")
	public String getAddress(){
		return _address;
	}

    @XmlElement(name="callId", namespace="", required=true)
	public int getCallId(){
		return _callId;
	}

    @XmlElement(name="dateCall", namespace="")
	public Date getDateCall(){
		return _dateCall;
	}

    @XmlElement(name="deviceCallId", namespace="", required=true)
	public int getDeviceCallId(){
		return _deviceCallId;
	}

    @XmlElement(name="duration", namespace="")
	public Integer getDuration(){
		return _duration;
	}

    @XmlElement(name="incoming", namespace="")
	public Boolean getIncoming(){
		return _incoming;
	}

    @XmlElement(name="operation", namespace="", required=true)
	public int getOperation(){
		return _operation;
	}

    @XmlElement(name="read", namespace="")
	public Boolean getRead(){
		return _read;
	}

    @XmlElement(name="status", namespace="")
	public Integer getStatus(){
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

	public void setDeviceCallId(int deviceCallId){
		_deviceCallId = deviceCallId;
	}

	public void setDuration(Integer duration){
		_duration = duration;
	}

	public void setIncoming(Boolean incoming){
		_incoming = incoming;
	}

	public void setOperation(int operation){
		_operation = operation;
	}

	public void setRead(Boolean read){
		_read = read;
	}

	public void setStatus(Integer status){
		_status = status;
	}
}
