/*
 * Sends a text message to the group identified by groupId, optionally scheduled through dateSendOn
 * and tied to a deviceId. Only groupId and message are marked required.
 */
package com.zenmevia.api.domain.group;

import com.zenmevia.api.domain.AuthRequest;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "groupSendMessageRequest", namespace = "")
@XmlType(name = "groupSendMessageRequest", namespace = "")
public class GroupSendMessageRequest extends AuthRequest
{
	public GroupSendMessageRequest()
	{
		super();
	}
	
	/**
	 * JAXB's default mapping writes java.util.Date as an XML dateTime, and a null value leaves the
	 * element out.
	 */
	@XmlElement(name = "dateSendOn", namespace = "")
	public Date getDateSendOn()
	{
		return _dateSendOn;
	}

	@XmlElement(name = "deviceId", namespace = "")
	public int getDeviceId()
	{
		return _deviceId;
	}

	@XmlElement(name = "groupId", namespace = "", required = true)
	public int getGroupId()
	{
		return _groupId;
	}

	@XmlElement(name = "message", namespace = "", required = true)
	public String getMessage()
	{
		return _message;
	}

	public void setDateSendOn(Date dateSendOn)
	{
		_dateSendOn = dateSendOn;
	}

	public void setDeviceId(int deviceId)
	{
		_deviceId = deviceId;
	}

	public void setGroupId(int groupId)
	{
		_groupId = groupId;
	}

	public void setMessage(String message)
	{
		_message = message;
	}

	private Date _dateSendOn;
	/**
	 * deviceId is a primitive int, so it is written as 0 when never set, even though the element
	 * is optional.
	 */
	private int _deviceId;
	private int _groupId;
	private String _message;
}
