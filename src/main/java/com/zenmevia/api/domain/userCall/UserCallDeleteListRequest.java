/*
 * JAXB root element userCallDeleteListRequest carrying an array of int call ids.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallDeleteListRequest", namespace="")
@XmlType(name="userCallDeleteListRequest", namespace="")
public class UserCallDeleteListRequest extends AuthRequest {
	private int[] _callIds;

	public UserCallDeleteListRequest(){}

    /**
     * The array marshals as one repeated callIds element per id; a null or empty array produces no
     * elements.
     */
    @XmlElement(name="callIds", namespace="", required=true)
	public int[] getCallIds(){
		return _callIds;
	}

	public void setCallIds(int[] callIds){
		_callIds = callIds;
	}
}
