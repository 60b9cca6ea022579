package ag.leonardo.licensefacade.api.model;

import ag.leonardo.licensefacade.internal.model.HaspSessionContext;

import lombok.Getter;
import lombok.Setter;

/**
 * The login session of a feature, as the license service hands it out.
 */
public class SessionContext {

    private final HaspSessionContext haspSessionContext;

    /**
     * The constructor does not set the feature; it stays null until setFeature is called.
     */
    @Getter
    @Setter
    private Feature feature;

    public SessionContext(HaspSessionContext haspSessionContext) {
        this.haspSessionContext = haspSessionContext;
    }

    /**
     * @return the id under which the session is held
     */
    public String getSessionContextId() {
        // A context created with a null HaspSessionContext throws NullPointerException here.
        return haspSessionContext.getSessionContextId();
    }
}
