package be.belvino.ui.player;

import be.belvino.atoms.Params;

/**
 * Interface for components which need the ATomS parameters.
 *
 */
public interface ComponentWithParams {
    /** Set the ATomS parameters. */
    void setParams(Params params);
}
