/*
 * The test builds its JAXBContext from this class, which reaches Configadmin through
 * createConfigadmin.
 */
package org.ow2.jonas.configadmin.internal.model;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry of the model classes, from which the JAXB context reaches all of them.
 */
@XmlRegistry
public class ObjectFactory {
    public Configadmin createConfigadmin() {
        return new Configadmin();
    }
}
