/*
 * Serializable nested JAXB type userCallSyncAck holding three required ints: callId, deviceCallId
 * and operation. These are the same required trio as UserCallSync, without any call details, and
 * arrays of it appear in both the sync request and the sync response.
 */
package com.zenmevia.api.domain.userCall;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="userCallSyncAck", namespace="")
public class UserCallSyncAck implements Serializable {
	private int _callId;
	private int _deviceCallId;
	/**
	 * All three are primitives, so none can be null and a missing element reads as 0.
	 */
	private int _operation;

	public UserCallSyncAck(){}

    @XmlElement(name="callId", namespace="", required=true)
	public int getCallId(){
		return _callId;
	}

    @XmlElement(name="deviceCallId", namespace="", required=true)
	public int getDeviceCallId(){
		return _deviceCallId;
	}

    @XmlElement(name="operation", namespace="", required=true)
	public int getOperation(){
		return _operation;
	}

	public void setCallId(int callId){
		_callId = callId;
	}

	public void setDeviceCallId(int deviceCallId){
		_deviceCallId = deviceCallId;
	}

	public void setOperation(int operation){
		_operation = operation;
	}
}
