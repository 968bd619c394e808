/*
 * Root response that inherits every element of ExternalAccountLoginResponse and differs only in
 * its own root and type names.
 */
package com.zenmevia.api.domain.externalAccount;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "externalAccountCreateResponse", namespace = "")
@XmlType (name = "externalAccountCreateResponse", namespace = "")
public class ExternalAccountCreateResponse extends ExternalAccountLoginResponse
{
}
