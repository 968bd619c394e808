/*
 * Carries a leave request that names either one groupId or several groupIds, plus a quiet flag.
 * Unlike the other group requests, none of its elements is marked required.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupLeaveRequest", namespace = "")
@XmlType(name = "groupLeaveRequest", namespace = "")
public class GroupLeaveRequest extends AuthRequest
{
	public GroupLeaveRequest()
	{
		super();
	}

	/**
	 * An int cannot be absent, so an unset groupId is sent as 0 alongside any groupIds, and 0
	 * stands for both unset and an explicit 0.
	 */
	@XmlElement(name = "groupId", namespace = "")
	public int getGroupId()
	{
		return _groupId;
	}

	@XmlElement(name = "groupIds", namespace = "")
	public int[] getGroupIds()
	{
		return _groupIds;
	}

	/**
	 * quiet defaults to false and is always written, since a primitive boolean has no null.
	 */
	@XmlElement(name = "quiet", namespace = "")
	public boolean getQuiet()
	{
		return _quiet;
	}

	public void setGroupId(int groupId)
	{
		_groupId = groupId;
	}

	public void setGroupIds(int[] groupIds)
	{
		_groupIds = groupIds;
	}

	public void setQuiet(boolean quiet)
	{
		_quiet = quiet;
	}

	private int _groupId;
	private int[] _groupIds;
	private boolean _quiet;
}
