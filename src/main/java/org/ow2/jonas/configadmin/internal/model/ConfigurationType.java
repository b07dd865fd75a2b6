/*
 * Binds one configuration or factory-configuration element, its pid attribute and its property
 * children, the same shape serving both kinds.
 */
package org.ow2.jonas.configadmin.internal.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One configuration: its PID (the factory PID of a factory configuration) and its properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigurationType {
    /**
     * The PID.
     */
    @XmlAttribute(name = "pid", required = true)
    private String pid;

    /**
     * The properties.
     */
    @XmlElement(name = "property")
    private List<PropertyType> properties = new ArrayList<PropertyType>();

    public String getPid() {
        return pid;
    }

    /**
     * Empty, not null, for an element with no property children, such as pid='good' in the test.
     */
    public List<PropertyType> getProperties() {
        return properties;
    }
}
