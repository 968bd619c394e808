/*
 * JAXB request body selecting messages for one required address, with optional limit and offset
 * elements for paging.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageGetMessagesRequest", namespace = "")
@XmlType(name = "userMessageGetMessagesRequest", namespace = "")
public class UserMessageGetMessagesRequest extends AuthRequest {

	private String _address;
	/**
	 * limit and offset are primitives, so omitting either element leaves it at 0; for example, a
	 * request with only an address reads back as limit 0 and offset 0.
	 */
	private int _limit;
	private int _offset;

	@XmlElement(name = "address", namespace = "", required = true)
	public String getAddress() {
		return _address;
	}

	@XmlElement(name = "limit", namespace = "")
	public int getLimit() {
		return _limit;
	}

	@XmlElement(name = "offset", namespace = "")
	public int getOffset() {
		return _offset;
	}

	public void setAddress(String address) {
		_address = address;
	}

	public void setLimit(int limit) {
		_limit = limit;
	}

	public void setOffset(int offset) {
		_offset = offset;
	}

}
