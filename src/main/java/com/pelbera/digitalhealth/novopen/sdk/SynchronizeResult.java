package com.pelbera.digitalhealth.novopen.sdk;

/**
 * Outcome of a successful synchronisation: the pen read, as a new pen when its systemId was not
 * among the known pens, otherwise as an updated one. The other value is null.
 */
public class SynchronizeResult {

    private final NovoPen newNovoPen;
    private final NovoPen updatedNovoPen;

    public SynchronizeResult(NovoPen newNovoPen, NovoPen updatedNovoPen) {
        this.newNovoPen = newNovoPen;
        this.updatedNovoPen = updatedNovoPen;
    }

    public NovoPen newNovoPen() {
        return newNovoPen;
    }

    public NovoPen updatedNovoPen() {
        return updatedNovoPen;
    }
}
