/*
 * Root-element reply to the set-connectors request; it adds no fields, so only what Response
 * defines is returned.
 */
package com.zenmevia.api.domain.userSmsConnector;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSmsConnectorSetConnectorsResponse", namespace="")
@XmlType(name="userSmsConnectorSetConnectorsResponse", namespace="")
public class UserSmsConnectorSetConnectorsResponse extends Response {

}
