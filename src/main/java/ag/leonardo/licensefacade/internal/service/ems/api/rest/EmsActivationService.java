/*
 * Activates a product key against the licensing service and looks up the customer registered for a
 * key. activateLicense validates the key, reads a C2V from haspService, posts it with the
 * customer's name and email through EmsLicensingServiceClient, and parses the JSON reply. It then
 * applies the returned V2C, writes an activation-info string back through haspService, and records
 * the key in the shared CacheService singleton. findRegisteredCustomer maps the client's
 * name/email pair into a Customer with a DefaultContact.
 */
package ag.leonardo.licensefacade.internal.service.ems.api.rest;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.internal.service.ems.api.cache.CacheService;
import ag.leonardo.licensefacade.internal.service.ems.api.interfaces.IActivationService;
import ag.leonardo.licensefacade.service.activation.Customer;
import ag.leonardo.licensefacade.service.activation.DefaultContact;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tools.jackson.databind.JsonNode;

/**
 * EMS-backed {@link IActivationService}: obtains the C2V via {@link HaspService}, calls the
 * activation endpoint (which returns a V2C), applies the V2C to the local HASP license,
 * persists the activation information via {@link HaspService}, and caches the known product key.
 */
public final class EmsActivationService implements IActivationService {

    private static final Logger LOGGER = LogManager.getLogger(EmsActivationService.class);

    private final EmsLicensingServiceClient licensingServiceClient;
    private final HaspService haspService;
    private final CacheService cacheService;

    private static final int EMS_INVALID_KEY = 822;

    public EmsActivationService(EmsLicensingServiceClient licensingServiceClient,
                                HaspService haspService) {
        this.licensingServiceClient = licensingServiceClient;
        this.haspService = haspService;
        // CacheService is a process-wide singleton, so a key added here is visible to every other
        // reader of that cache.
        this.cacheService = CacheService.getInstance();
        LOGGER.info(() -> "Initialized EmsActivationService");
    }


    @Override
    public LicenseServiceInfo activateLicense(String entitlementId, Customer customer,
                                              String requiredFeature) throws LicenseServiceException {

        // Rejects null and whitespace-only keys such as "  " with code 822 before any local or
        // network call is made.
        if (entitlementId == null || entitlementId.isBlank()) {
            throw new LicenseServiceException(new LicenseServiceInfo(822, "Product key is null or empty"));
        }

        LOGGER.info(() -> "Activating entitlement: " + entitlementId);

        try {
            // A null customer, or one without a contact, yields null name and email, which are
            // still passed on to the request.
            String customerName = Optional.ofNullable(customer).map(Customer::getName).orElse(null);
            String email = Optional.ofNullable(customer)
                    .map(Customer::getDefaultContact)
                    .map(DefaultContact::getEmailId)
                    .orElse(null);

            // The C2V has to be read first because the activation request carries it.
            String c2v = haspService.readFingerprint();

            String responseBody = licensingServiceClient.activate(entitlementId, c2v, customerName, email, requiredFeature);

            // path() returns a missing node for absent fields, so asString(null) yields null
            // instead of throwing; unknown fields are ignored by the shared mapper.
            JsonNode response = EmsLicensingServiceClient.OBJECT_MAPPER.readTree(responseBody);
            String v2c = response.path("v2c").asString(null);
            String protectionKeyId = response.path("protectionKeyId").asString(null);
            String activationId = response.path("activationId").asString(null);

            // Only v2c is mandatory; a missing protectionKeyId or activationId is concatenated as
            // the text "null" below.
            if (v2c == null || v2c.isEmpty()) {
                throw new LicenseServiceException("Empty V2C in activation response");
            }

            // The V2C is applied before anything is persisted or cached, so if this call throws,
            // no activation info is written and the key is not cached.
            haspService.updateWithV2C(v2c);
            LOGGER.info(() -> "License updated with V2C");

            // Example: protectionKeyId 123, activationId abc and key K-1 give
            // "protectionKeyId=123;activationId=abc;productKey=K-1;".
            String activationInfo = "protectionKeyId=" + protectionKeyId +
                    ";activationId=" + activationId +
                    ";productKey=" + entitlementId + ";";

            boolean persisted = haspService.writeActivationInformation(activationInfo, protectionKeyId);
            // A failed write is only logged; the method still reports success with code 200.
            if (!persisted) {
                LOGGER.warn(() -> "Failed to persist activation information");
            }

            // The key is cached only after the V2C has been applied.
            cacheService.addProductKey(entitlementId);

            LOGGER.info(() -> "Activation successful. ActivationId: " + activationId);
            return new LicenseServiceInfo(200, "Activation successful");

        } catch (LicenseServiceException ex) {
            // Rethrown untouched so codes set by the client (1100, 1104 and so on) and the
            // empty-V2C error keep their own info instead of becoming 400.
            throw ex;
        } catch (Exception e) {
            LOGGER.error(() -> "Failed during activation", e);
            // Any other failure, for example malformed JSON or a runtime error from updateWithV2C,
            // becomes code 400 carrying the exception's message.
            throw new LicenseServiceException(e, new LicenseServiceInfo(400, e.getMessage()));
        }
    }

    @Override
    public Optional<Customer> findRegisteredCustomer(String entitlementId) throws LicenseServiceException {
        // Empty when the service answers HTTP 204; error statuses arrive as
        // LicenseServiceException from the client.
        return licensingServiceClient.fetchCustomer(entitlementId).map(this::buildCustomer);
    }

    /**
     * The name is trimmed and split at its first run of whitespace: "Ada  King Lovelace" gives
     * first name "Ada" and last name "King Lovelace", a single word sets only the first name, and
     * a null name leaves both names and the customer name unset. The email is copied as is.
     */
    private Customer buildCustomer(EmsLicensingServiceClient.SimpleCustomer simpleCustomer) {
        DefaultContact contact = new DefaultContact();
        contact.setEmailId(simpleCustomer.email());

        Optional.ofNullable(simpleCustomer.name()).ifPresent(name -> {
            String[] parts = name.trim().split("\\s+", 2);
            contact.setFirstName(parts[0]);
            if (parts.length == 2) {
                contact.setLastName(parts[1]);
            }
        });

        Customer customer = new Customer();
        customer.setDefaultContact(contact);
        Optional.ofNullable(simpleCustomer.name()).ifPresent(customer::setName);

        return customer;
    }
}
