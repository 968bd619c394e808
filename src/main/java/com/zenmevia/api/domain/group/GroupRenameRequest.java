/*
 * Sets a new name on the group identified by groupId, and extends AuthRequest. Both groupId and
 * name are required elements.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupRenameRequest", namespace = "")
@XmlType(name = "groupRenameRequest", namespace = "")
public class GroupRenameRequest extends AuthRequest
{
	public GroupRenameRequest()
	{
		super();
	}
	
	@XmlElement(name = "groupId", namespace = "", required = true)
	public int getGroupId()
	{
		return _groupId;
	}
	
	@XmlElement(name = "name", namespace = "", required = true)
	public String getName()
	{
		return _name;
	}
	
	public void setGroupId(int groupId)
	{
		_groupId = groupId;
	}
	
	public void setName(String name)
	{
		_name = name;
	}
	
	private int _groupId;
	/**
	 * Null until setName is called, and until then no name element is written.
	 */
	private String _name;
}
