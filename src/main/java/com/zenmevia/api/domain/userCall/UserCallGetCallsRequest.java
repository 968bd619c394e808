/*
 * JAXB root element userCallGetCallsRequest extending AuthRequest, with two optional int elements,
 * limit and offset.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallGetCallsRequest", namespace="")
@XmlType(name="userCallGetCallsRequest", namespace="")
public class UserCallGetCallsRequest extends AuthRequest {
	private int _limit;
	private int _offset;

	public UserCallGetCallsRequest(){}

    /**
     * Neither element is required and both are primitives, so a request that omits them arrives
     * with limit and offset set to 0.
     */
    @XmlElement(name="limit", namespace="")
	public int getLimit(){
		return _limit;
	}

    @XmlElement(name="offset", namespace="")
	public int getOffset(){
		return _offset;
	}

	public void setLimit(int limit){
		_limit = limit;
	}

	public void setOffset(int offset){
		_offset = offset;
	}
}
