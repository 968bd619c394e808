/*
 * Adds the msisdns in a long array to the group identified by groupId, and extends AuthRequest.
 * Both elements are marked required.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupInviteUsersRequest", namespace = "")
@XmlType(name = "groupInviteUsersRequest", namespace = "")
public class GroupInviteUsersRequest
	extends AuthRequest
{
	public GroupInviteUsersRequest()
	{
		super();
	}
	
	@XmlElement(name = "groupId", namespace = "", required = true)
	public int getGroupId()
	{
		return _groupId;
	}
	
	@XmlElement(name = "msisdns", namespace = "", required = true)
	public long[] getMsisdns()
	{
		return _msisdns;
	}
	
	public void setGroupId(int groupId)
	{
		_groupId = groupId;
	}
	
	public void setMsisdns(long[] msisdns)
	{
		_msisdns = msisdns;
	}
	
	private int _groupId;
	/**
	 * The array is kept by reference, so a caller that changes it after setMsisdns changes what is
	 * marshalled.
	 */
	private long[] _msisdns;
}
