/*
 * JAXB binds the root element straight to the two fields, each repeated configuration or
 * factory-configuration child becoming one ConfigurationType, in document order.
 */
package org.ow2.jonas.configadmin.internal.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The root of a configurations file: its plain and factory configurations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Configadmin {
    /**
     * Configurations merged into the configuration of their PID.
     */
    @XmlElement(name = "configuration")
    private List<ConfigurationType> configurations = new ArrayList<ConfigurationType>();

    /**
     * Configurations created anew under their factory PID.
     */
    @XmlElement(name = "factory-configuration")
    private List<ConfigurationType> factoryConfigurations = new ArrayList<ConfigurationType>();

    /**
     * Returns the field itself; a file with no such children leaves the initialised empty list,
     * never null.
     */
    public List<ConfigurationType> getConfigurations() {
        return configurations;
    }

    public List<ConfigurationType> getFactoryConfigurations() {
        return factoryConfigurations;
    }
}
