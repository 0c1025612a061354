/*
 * Records one listener declaration: the listener class name plus how the listener was registered.
 * The registration type starts as RegistrationType.CONTAINER and keeps that value unless
 * setRegistrationType replaces it.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;

import jeus.management.j2ee.servlet.RegistrationType;

public class ListenerDescriptor extends Descriptor implements Serializable {

    private String listenerClass;
    private RegistrationType registrationType = RegistrationType.CONTAINER;

    /**
     * Stores the name as given, with no trimming or check for null.
     */
    public void setListenerClass(String name) {
        listenerClass = name;
    }

    public String getListenerClass() {
        return listenerClass;
    }

    public RegistrationType getRegistrationType() {
        return registrationType;
    }

    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }
}
