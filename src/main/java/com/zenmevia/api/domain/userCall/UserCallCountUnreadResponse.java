/*
 * JAXB root element userCallCountUnreadResponse carrying a single required int, unreadCount, on
 * top of whatever Response holds.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallCountUnreadResponse", namespace="")
@XmlType(name="userCallCountUnreadResponse", namespace="")
public class UserCallCountUnreadResponse extends Response {
	/**
	 * The count is a primitive, so it reads 0 both for an explicit zero and for a document lacking
	 * the element.
	 */
	private int _unreadCount;

	public UserCallCountUnreadResponse(){}

    @XmlElement(name="unreadCount", namespace="", required=true)
	public int getUnreadCount(){
		return _unreadCount;
	}

	public void setUnreadCount(int unreadCount){
		_unreadCount = unreadCount;
	}
}
