/*
 * Stand-in for the JEUS server's retargetable output stream (jeus.util.TargetableOutputStream): a reusable
 * buffering stream that is pointed at a new destination each time it is used.
 */
package jeus.util;

import java.io.OutputStream;

/**
 * An output stream whose destination can be changed.
 */
public abstract class TargetableOutputStream extends OutputStream {

    /**
     * Points this stream at a new destination; what was buffered for the previous destination is dropped.
     *
     * @param target the stream that receives the data on {@link #flush()}
     */
    public abstract void setTargetOutputStream(OutputStream target);
}
