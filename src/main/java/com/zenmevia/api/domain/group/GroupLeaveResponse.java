/*
 * An empty response for a leave request, carrying only what Response provides under the root
 * element groupLeaveResponse.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupLeaveResponse", namespace = "")
@XmlType(name = "groupLeaveResponse", namespace = "")
public class GroupLeaveResponse
	extends Response
{
	public GroupLeaveResponse()
	{
		super();
	}
}
