/*
 * JAXB root element userCallSyncRequest extending AuthRequest. It sends a required deviceId plus
 * optional arrays of UserCallSync and UserCallSyncAck entries, an optional syncInitial flag and an
 * optional syncLimit.
 */
package com.zenmevia.api.domain.userCall;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userCallSyncRequest", namespace="")
@XmlType(name="userCallSyncRequest", namespace="")
public class UserCallSyncRequest extends AuthRequest {
	private int _deviceId;
	/**
	 * Each array entry becomes one repeated syncAcks element, as syncs does for its entries; a
	 * null array emits none.
	 */
	private UserCallSyncAck[] _syncAcks;
	/**
	 * syncInitial is a Boolean, so null can be told apart from false; a null value omits the
	 * element on marshal.
	 */
	private Boolean _syncInitial;
	/**
	 * syncLimit is a primitive despite being optional, so an omitted syncLimit reads as 0.
	 */
	private int _syncLimit;
	private UserCallSync[] _syncs;

	public UserCallSyncRequest(){}

    @XmlElement(name="deviceId", namespace="", required=true)
	public int getDeviceId(){
		return _deviceId;
	}

    @XmlElement(name="syncAcks", namespace="")
	public UserCallSyncAck[] getSyncAcks(){
		return _syncAcks;
	}

    @XmlElement(name="syncInitial", namespace="")
	public Boolean getSyncInitial(){
		return _syncInitial;
	}

    @XmlElement(name="syncLimit", namespace="")
	public int getSyncLimit(){
		return _syncLimit;
	}

    @XmlElement(name="syncs", namespace="")
	public UserCallSync[] getSyncs(){
		return _syncs;
	}

	public void setDeviceId(int deviceId){
		_deviceId = deviceId;
	}

	public void setSyncAcks(UserCallSyncAck[] syncAcks){
		_syncAcks = syncAcks;
	}

	public void setSyncInitial(Boolean syncInitial){
		_syncInitial = syncInitial;
	}

	public void setSyncLimit(int syncLimit){
		_syncLimit = syncLimit;
	}

	public void setSyncs(UserCallSync[] syncs){
		_syncs = syncs;
	}
}
