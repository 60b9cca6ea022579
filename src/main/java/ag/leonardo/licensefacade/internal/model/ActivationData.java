package ag.leonardo.licensefacade.internal.model;

import ag.leonardo.licensefacade.service.activation.Customer;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What the user entered to activate the product: the product key and, once registered, the customer.
 */
@Getter
@Setter
@ToString
public class ActivationData {
    /**
     * Lombok's toString prints both fields, the activation key included.
     */
    private String activationKey;
    private Customer customer;
}
