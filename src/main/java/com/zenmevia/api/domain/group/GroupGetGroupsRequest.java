/*
 * Requests the group list, adding no elements of its own, so only the properties inherited from
 * AuthRequest are sent.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupGetGroupsRequest", namespace = "")
@XmlType(name = "groupGetGroupsRequest", namespace = "")
public class GroupGetGroupsRequest
	extends AuthRequest
{
	public GroupGetGroupsRequest()
	{
		super();
	}
}
