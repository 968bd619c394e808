/*
 * Reply to a pro-user check that carries a single boolean result, bound by JAXB through its getter
 * and setter.
 */
package com.zenmevia.api.domain.proUser;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "proUserCheckResponse", namespace = "")
@XmlType(name = "proUserCheckResponse", namespace = "")
public class ProUserCheckResponse extends Response {
    /**
     * One flag for the whole request, not one flag per identifier; as a primitive it reads false
     * when never set.
     */
    private boolean _proUser;

    @XmlElement(name = "proUser", namespace = "", required = true)
    public boolean getProUser() {
        return _proUser;
    }

    public void setProUser(boolean proUser) {
        this._proUser = proUser;
    }
}
