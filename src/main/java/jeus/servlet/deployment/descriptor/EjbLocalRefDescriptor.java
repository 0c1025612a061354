/*
 * Wraps an EjbLocalRefType so that two local EJB references can be compared by their content.
 */
package jeus.servlet.deployment.descriptor;

import jeus.xml.binding.j2ee.EjbLocalRefType;

public class EjbLocalRefDescriptor {
    private EjbLocalRefType type;

    public EjbLocalRefDescriptor(EjbLocalRefType type) {
        this.type = type;
    }

    public EjbLocalRefType getType() {
        return type;
    }

    /**
     * Compares six optional elements in this order: ejb-ref-type, local, local-home, ejb-link,
     * lookup-name and mapped-name. Each pair matches only when both are unset, or both are set
     * with equal values, and the first mismatch decides the result. The argument is cast with no
     * type check, so it must be a non-null EjbLocalRefDescriptor.
     */
    public boolean equals(Object obj) {
        EjbLocalRefType one = this.type;
        EjbLocalRefType another = ((EjbLocalRefDescriptor) obj).getType();
        boolean error = false;
        if (one.isSetEjbRefType() != another.isSetEjbRefType()) {
            error = true;
        } else if (one.isSetEjbRefType() && !one.getEjbRefType().getValue().equals(another.getEjbRefType().getValue())) {
            error = true;
        } else if (one.isSetLocal() != another.isSetLocal()) {
            error = true;
        } else if (one.isSetLocal() && !one.getLocal().getValue().equals(another.getLocal().getValue())) {
            error = true;
        } else if (one.isSetLocalHome() != another.isSetLocalHome()) {
            error = true;
        } else if (one.isSetLocalHome() && !one.getLocalHome().getValue().equals(another.getLocalHome().getValue())) {
            error = true;
        } else if (one.isSetEjbLink() != another.isSetEjbLink()) {
            error = true;
        } else if (one.isSetEjbLink() && !one.getEjbLink().getValue().equals(another.getEjbLink().getValue())) {
            error = true;
        } else if (one.isSetLookupName() != another.isSetLookupName()) {
            error = true;
        } else if (one.isSetLookupName() && !one.getLookupName().getValue().equals(another.getLookupName().getValue())) {
            error = true;
        } else if (one.isSetMappedName() != another.isSetMappedName()) {
            error = true;
        } else if (one.isSetMappedName() && !one.getMappedName().getValue().equals(another.getMappedName().getValue())) {
            error = true;
        }
        return !error;
    }

}
