/*
 * An empty response for a rename, adding nothing to what it inherits from Response under the root
 * element groupRenameResponse.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupRenameResponse", namespace = "")
@XmlType(name = "groupRenameResponse", namespace = "")
public class GroupRenameResponse
	extends Response
{
	public GroupRenameResponse()
	{
		super();
	}
}
