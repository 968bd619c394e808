/*
 * An empty acknowledgement for an invite, adding no elements to the root groupInviteUsersResponse
 * beyond those inherited from Response.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupInviteUsersResponse", namespace = "")
@XmlType(name = "groupInviteUsersResponse", namespace = "")
public class GroupInviteUsersResponse
	extends Response
{
	public GroupInviteUsersResponse()
	{
		super();
	}
}
