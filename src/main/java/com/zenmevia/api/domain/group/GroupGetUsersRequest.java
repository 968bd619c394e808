/*
 * Asks for the members of one group, named by groupId, and extends AuthRequest.
 * GroupGetUsersResponse returns members as a msisdns array.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupGetUsersRequest", namespace = "")
@XmlType(name = "groupGetUsersRequest", namespace = "")
public class GroupGetUsersRequest extends AuthRequest
{
	public GroupGetUsersRequest()
	{
		super();
	}
	
	@XmlElement(name = "groupId", namespace = "", required = true)
	public int getGroupId()
	{
		return _groupId;
	}

	public void setGroupId(int groupId)
	{
		_groupId = groupId;
	}

	/**
	 * Defaults to 0 if setGroupId is never called.
	 */
	private int _groupId;
}
