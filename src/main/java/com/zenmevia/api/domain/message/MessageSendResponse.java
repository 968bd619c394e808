/*
 * Root element for the reply to a message send; it declares no fields, so any content is inherited
 * from Response.
 */
package com.zenmevia.api.domain.message;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "messageSendResponse", namespace = "")
@XmlType(name = "messageSendResponse", namespace = "")
public class MessageSendResponse extends Response {

}
