/*
 * Root-element request with no fields of its own: its element name selects the extended-connectors
 * call, and everything else comes from AuthRequest.
 */
package com.zenmevia.api.domain.userSmsConnector;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSmsConnectorGetConnectorsExtendedRequest", namespace="")
@XmlType(name="userSmsConnectorGetConnectorsExtendedRequest", namespace="")
public class UserSmsConnectorGetConnectorsExtendedRequest extends AuthRequest {

}
