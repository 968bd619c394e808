/*
 * Root-element reply to the deactivate request; it adds no fields and returns only what Response
 * defines.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionDeactivateResponse", namespace="")
@XmlType(name="userSubscriptionDeactivateResponse", namespace="")
public class UserSubscriptionDeactivateResponse extends Response {

}
