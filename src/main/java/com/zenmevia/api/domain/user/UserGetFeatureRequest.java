/*
 * Requests feature flags, sending only the inherited AuthRequest elements under the
 * userGetFeatureRequest root.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetFeatureRequest", namespace = "")
@XmlType(name = "userGetFeatureRequest", namespace = "")
public class UserGetFeatureRequest extends AuthRequest {
}
