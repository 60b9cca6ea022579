package ag.leonardo.licensefacade.internal.ui.dialogs;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The online activation step of the {@link ProductActivationDialog}: the user confirms the products
 * of the product key, then the licensing service activates it.
 */
final class ProductActivationFlow {

	private static final Logger LOGGER = LogManager.getLogger(ProductActivationFlow.class);

	enum ConfirmationOutcome {
		ACCEPTED,
		CANCELLED
	}

	/**
	 * @param info the answer of the licensing service, null if none was given
	 * @param activated true, if the product was activated
	 * @param shouldShowConfirmationPanel true, if the answer is to be shown; false if the user cancelled
	 */
	record Result(LicenseServiceInfo info, boolean activated, boolean shouldShowConfirmationPanel) {
	}

	private ProductActivationFlow() {
	}

	/**
	 * Asks for the confirmation and, once accepted, performs the activation. A failure of either step
	 * ends the flow with the licensing service's answer to show.
	 *
	 * @param confirmation asks the user to confirm the activation
	 * @param activation activates the product and answers the licensing service's status
	 * @return the result of the activation
	 */
	static Result run(Supplier<ConfirmationOutcome> confirmation, Supplier<LicenseServiceInfo> activation) {
		// LicenseServiceException is caught here although Supplier.get declares nothing. It must
		// therefore be unchecked. It can come from the confirmation as well as from the
		// activation.
		try {
			// Any outcome other than ACCEPTED, null included, counts as a cancellation. The
			// activation is never called in that case.
			if (confirmation.get() != ConfirmationOutcome.ACCEPTED) {
				// A cancellation carries no answer, and nothing is shown afterwards.
				return new Result(null, false, false);
			}
			return new Result(activation.get(), true, true);
		} catch (LicenseServiceException e) {
			LOGGER.error("Product activation failed", e);
			// A failure still shows the confirmation panel, with the service's answer taken from
			// the exception.
			return new Result(e.getLicenseServiceInfo(), false, true);
		}
	}
}
