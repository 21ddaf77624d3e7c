package com.esri.prt.clients.ce;

/**
 * A control over the derivation of models.
 * <p>
 * {@link #hasWaitingDerivations()} can be used to determine if models are pending.
 */
public interface ICGAControl<T>
{
    /**
     * Sets the model for the given element.
     */
    void setModel(T elem);

    /** @return Whether there are waiting derivations */
    boolean hasWaitingDerivations();

    /**
     * Cancels the pending derivations.
     */
    void cancelDerivation();
}
