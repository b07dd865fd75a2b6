/*
 * Binds one property element, keeping its name attribute and its text as strings, so <property
 * name='a'>1</property> yields name "a" and value "1", as the test reads it back.
 */
package org.ow2.jonas.configadmin.internal.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * One property of a configuration, its value given as the element's text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyType {
    /**
     * The property's key.
     */
    @XmlAttribute(name = "name", required = true)
    private String name;

    /**
     * The property's value.
     */
    @XmlValue
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
