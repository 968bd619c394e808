/*
 * JAXB root element userCallSyncResponse returning optional arrays of UserCallSyncAck and
 * UserCallSync, with the same two element names and types the request sends.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallSyncResponse", namespace="")
@XmlType(name="userCallSyncResponse", namespace="")
public class UserCallSyncResponse extends Response {
	/**
	 * Neither array is required and a null array writes no elements, so a reply can carry acks,
	 * syncs, both or neither.
	 */
	private UserCallSyncAck[] _syncAcks;
	private UserCallSync[] _syncs;

	public UserCallSyncResponse(){}

    @XmlElement(name="syncAcks", namespace="")
	public UserCallSyncAck[] getSyncAcks(){
		return _syncAcks;
	}

    @XmlElement(name="syncs", namespace="")
	public UserCallSync[] getSyncs(){
		return _syncs;
	}

	public void setSyncAcks(UserCallSyncAck[] syncAcks){
		_syncAcks = syncAcks;
	}

	public void setSyncs(UserCallSync[] syncs){
		_syncs = syncs;
	}
}
