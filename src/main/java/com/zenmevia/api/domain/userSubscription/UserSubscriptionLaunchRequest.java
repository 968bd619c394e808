/*
 * Request naming one feature by integer id, on top of the AuthRequest fields; the featureId
 * element is marked required.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionLaunchRequest", namespace="")
@XmlType(name="userSubscriptionLaunchRequest", namespace="")
public class UserSubscriptionLaunchRequest extends AuthRequest {
	
	/**
	 * Defaults to 0 when setFeatureId is never called, and that 0 is marshalled as is.
	 */
	private int _featureId;
	
	@XmlElement(name="featureId", namespace="", required=true)
	public int getFeatureId() {
		return _featureId;
	}
	
	public void setFeatureId(int featureId) {
		this._featureId = featureId;
	}
}
