/*
 * Describes one payment method by id, name and interactive flag; it has no root element, so JAXB
 * writes it only nested inside another element such as ShopGetPaymentMethodsResponse's
 * paymentMethods.
 */
package com.zenmevia.api.domain.shop;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ShopPaymentMethod).
 * 
 */
@XmlType(name = "shopPaymentMethod", namespace = "")
public class ShopPaymentMethod implements Serializable {
	private int _id;

	/**
	 * Primitive boolean, so it is false whenever the interactive element is absent.
	 */
	private boolean _interactive;

	private String _name;

	/**
	 * JAXB needs this public no-argument constructor to create each entry while unmarshalling the
	 * array.
	 */
	public ShopPaymentMethod() {
	}

	@XmlElement(name = "id", namespace = "")
	public int getId() {
		return _id;
	}

	@XmlElement(name = "interactive", namespace = "")
	public boolean getInteractive() {
		return _interactive;
	}

	@XmlElement(name = "name", namespace = "")
	public String getName() {
		return _name;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setInteractive(boolean interactive) {
		_interactive = interactive;
	}

	public void setName(String name) {
		_name = name;
	}
}
