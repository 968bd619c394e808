/*
 * JAXB root element userCallInsertResponse carrying one required int, callId. UserCall, the
 * update, delete-list and sync types use the same identifier name.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallInsertResponse", namespace="")
@XmlType(name="userCallInsertResponse", namespace="")
public class UserCallInsertResponse extends Response {
	private int _callId;

	public UserCallInsertResponse(){}

    @XmlElement(name="callId", namespace="", required=true)
	public int getCallId(){
		return _callId;
	}

	public void setCallId(int callId){
		_callId = callId;
	}
}
