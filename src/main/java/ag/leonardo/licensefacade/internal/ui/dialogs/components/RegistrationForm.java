/*
 * Converts the fields of a registration form into an activation Customer of individual type. The
 * customer gets a default contact, the phone number and a single billing address marked as also
 * used for shipping. Names and email are trimmed, while phone, street, zip and city are passed
 * through as entered.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.service.activation.Address;
import ag.leonardo.licensefacade.service.activation.Addresses;
import ag.leonardo.licensefacade.service.activation.Customer;
import ag.leonardo.licensefacade.service.activation.DefaultContact;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registration data entered by the user, converted into an activation {@link Customer}.
 */
record RegistrationForm(String firstName, String lastName, String email, String phone,
                        String street, String zip, String city) {

    private static final String INDIVIDUAL_CUSTOMER = "ind";
    private static final String BILLING_ADDRESS = "billing";
    private static final String NAME_SEPARATOR = " ";

    Customer toCustomer() {
        var customer = new Customer();

        customer.setType(INDIVIDUAL_CUSTOMER);
        // setName is skipped when no name part remains, which leaves the customer's name unset.
        buildFullName().ifPresent(customer::setName);
        customer.setDefaultContact(buildContact());
        customer.setPhone(phone);
        customer.setAddresses(buildAddresses());

        return customer;
    }

    private Optional<String> buildFullName() {
        // Drops null and blank parts before joining: firstName " Ada " and lastName null give
        // "Ada". Two blank parts give an empty string, which the filter turns into an empty
        // Optional.
        var fullName = Stream.of(firstName, lastName).filter(Objects::nonNull).map(String::trim)
                .filter(Predicate.not(String::isBlank)).collect(Collectors.joining(NAME_SEPARATOR));
        return Optional.of(fullName).filter(Predicate.not(String::isBlank));
    }

    private DefaultContact buildContact() {
        var contact = new DefaultContact();
        contact.setEmailId(trimmed(email));
        contact.setFirstName(trimmed(firstName));
        contact.setLastName(trimmed(lastName));
        return contact;
    }

    private Addresses buildAddresses() {
        var address = new Address();
        address.setType(BILLING_ADDRESS);
        address.setStreet(street);
        address.setZip(zip);
        address.setCity(city);

        var addresses = new Addresses();
        addresses.setShippingSameAsBilling(true);
        addresses.getAddress().add(address);
        return addresses;
    }

    private static String trimmed(String value) {
        // Keeps null as null, so absent fields stay unset instead of failing on trim.
        return value == null ? null : value.trim();
    }
}
