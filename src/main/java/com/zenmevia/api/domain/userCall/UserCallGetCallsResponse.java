/*
 * JAXB root element userCallGetCallsResponse returning an array of UserCall records.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallGetCallsResponse", namespace="")
@XmlType(name="userCallGetCallsResponse", namespace="")
public class UserCallGetCallsResponse extends Response {
	/**
	 * Each UserCall marshals as its own repeated calls element holding the userCall type's fields.
	 * A null array writes no calls elements.
	 */
	private UserCall[] _calls;

	public UserCallGetCallsResponse(){}

    @XmlElement(name="calls", namespace="", required=true)
	public UserCall[] getCalls(){
		return _calls;
	}

	public void setCalls(UserCall[] calls){
		_calls = calls;
	}
}
