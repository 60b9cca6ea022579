package ag.leonardo.licensefacade.internal.model;

/**
 * A login session held on a feature.
 */
public class Session {
}
