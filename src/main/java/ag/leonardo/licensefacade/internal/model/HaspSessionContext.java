/*
 * Holds one licensing session's identifiers and handles, with final fields fixed at construction;
 * Lombok generates a getter per field and a constructor taking all five in declaration order.
 */
package ag.leonardo.licensefacade.internal.model;

import Aladdin.Hasp;

import ag.leonardo.licensefacade.api.model.Feature;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class HaspSessionContext {
    private final String sessionContextId;
    private final Hasp hasp;
    private final String featureId;
    private final String protectionKeyId;
    private final Feature feature;

    /** Context without its own HASP handle, under a fresh random session context id. */
    public static HaspSessionContext withoutSentinel(final String featureId, final String protectionKeyId, final Feature feature) {
        // getHasp() on such a context returns null, and each call produces a different context id.
        return new HaspSessionContext(UUID.randomUUID().toString(), null, featureId, protectionKeyId, feature);
    }

}
