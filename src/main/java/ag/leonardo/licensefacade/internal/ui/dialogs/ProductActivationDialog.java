/*
 * Runs a modal wizard built on card panels that leads the user from accepting terms, through
 * entering an activation key, to activating online or offline and then showing the outcome. A
 * single mode field records which step is showing. handleNext and handleBack branch on that field,
 * switch the CardLayout card and toggle the navigation buttons together with their struts. Online
 * activation validates the key, looks up a registered customer, asks for registration data when
 * none is found, confirms the key details with the user and calls the license service, keeping
 * licenseInfo and activated for the confirmation card. The offline path narrows the navigation
 * bar, collects registration data and finally reads a V2C file whose XML part goes to the license
 * service's update method. Public methods let other code move through the offline pages, read the
 * key, save license data and format the entered customer details.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.LicenseData;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.service.LicenseDataService;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.api.ui.util.FrameUtils;
import ag.leonardo.licensefacade.internal.model.ActivationData;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.OfflineActivationAnfordernPanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.OfflineActivationExecutionPanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.OfflineActivationStartPanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.ProductActivationConfirmationPanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.ProductActivationSoftwarePanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.ProductActivationTermsPanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.RegistrationPanel;
import ag.leonardo.licensefacade.internal.ui.util.FileUtils;
import ag.leonardo.licensefacade.service.activation.Customer;
import ag.leonardo.licensefacade.service.activation.DefaultContact;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds on BaseDialog's main panel, navigation panel and the five button slots with their struts,
 * and fills the centre with one CardLayout panel.
 */
public class ProductActivationDialog extends BaseDialog {
   /**
    * Message key for the next button's label while the key-entry page (mode 2) is showing.
    */
   private static final String PRODUCT_ACTIVATION_DIALOG_ACTIVATE = "ProductActivationDialog.activate";
private static final long serialVersionUID = 1L;

   private final Frame owner;
   private ProductActivationSoftwarePanel softwarePanel;
	private RegistrationPanel registrationPanel;
   private JButton cancelButton;
   private JButton okButton;
   private JButton nextButton;
   private JButton backButton;
   private JButton offlineActivationButton;
   private JPanel cardsPanel;
   /**
    * Card names are separate from mode numbers: modes 7 and 8 both show PAGE_SEVEN, and mode 8
    * marks that the registration page was reached on the offline path.
    */
   private static final String PAGE_ONE = "page1";
   private static final String PAGE_TWO = "page2";
   private static final String PAGE_THREE = "page3";
   private static final String PAGE_FOUR = "pageOfflineActivationStartPanel";
private static final String PAGE_FIVE = "pageOfflineActivationAnfordernPanel";
private static final String PAGE_SIX = "pageOfflineActivationExecutionPanel";
private static final String PAGE_SEVEN = "pageRegistrationPanel";
/**
 * Modes: 1 terms, 2 key entry, 3 confirmation, 4 offline start, 5 offline Anfordern panel, 6
 * offline execution, 7 registration before online activation, 8 registration before the offline
 * Anfordern panel.
 */
private static final int PAGE1_MODE = 1;
   private static final int PAGE2_MODE = 2;
   private static final int PAGE3_MODE = 3;
   private static final int PAGE4_MODE = 4;
   private static final int PAGE5_MODE = 5;
private static final int PAGE6_MODE = 6;
	private static final int PAGE7_MODE = 7;
private static final int PAGE8_MODE = 8;
/**
 * Starts at 1 because the terms card is the first one added to the CardLayout, which makes it the
 * card shown initially.
 */
private int mode = PAGE1_MODE;
   private static final Logger LOGGER = LogManager.getLogger(ProductActivationDialog.class);
   private static final int LIST_VISIBLE_ROWS = 5;
   public static final char MASK_FORMATTER_PLACE_HOLDER = '.';
   private ProductActivationConfirmationPanel confirmationPanel;
   /**
    * Each strut is shown and hidden together with its button, so the spacing follows the set of
    * visible buttons.
    */
   private Component okButtonStrut;
   private Component backButtonStrut;
   private Component nextButtonStrut;
	private Component offlineActivationButtonStrut;
private ProductActivationTermsPanel productActivationTermsPanel;
   /**
    * Terms text taken from the configuration at construction and exposed through a Lombok getter.
    */
   @Getter
   private final String termsString;
   private final transient LicenseServiceStandard softwareLicenseService;
   /**
    * Set from the online activation result or to true after a V2C update returns normally.
    * goToConfirmationPanel reads it to choose buttons, and the Lombok getter exposes it after the
    * dialog closes.
    */
   @Getter
   private boolean activated;
	private OfflineActivationStartPanel offlineActivationStartPanel;
private OfflineActivationAnfordernPanel offlineActivationAnfordernPanel;
private OfflineActivationExecutionPanel offlineActivationExecutionPanel;
/**
 * Preferred navigation size captured once during initialize. startOfflineActivation derives a
 * narrower width from it, and restoreNavigationPanelDimension puts it back.
 */
private Dimension originalNavigationPanelDimension;
/**
 * Last service result, either returned by activation or carried by a LicenseServiceException. It
 * is null when neither produced one, and the confirmation logic handles that case.
 */
private transient LicenseServiceInfo licenseInfo;
	/**
	 * Set by the isRegistered lookup or built from the registration panel. gatherActivationData
	 * copies it into every ActivationData it creates.
	 */
	private transient Customer registeredCustomer;

/**
 * termsString is assigned before initialize() runs, so it is already set when the panels, which
 * receive this dialog, are constructed.
 */
public ProductActivationDialog(Frame owner, LicenseServiceStandard softwareLicenseService,ServiceConfiguration uiConfiguration) {
      super(owner,uiConfiguration);
      this.owner = owner;
      this.softwareLicenseService = softwareLicenseService;
      this.termsString = uiConfiguration.getTermsString();
      this.initialize();
   }

   /**
    * Buttons are set up before the cards, and the navigation size is captured before pack.
    * Centering comes last because it needs the size that pack computes.
    */
   protected void initialize() {
      this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      this.setModal(true);
      this.setResizable(false);
      this.setButtons();
      this.setCards();
      originalNavigationPanelDimension = this.getNavigationPanel().getPreferredSize();
      this.pack();
      FrameUtils.center(this.owner, this);
   }

   /**
    * Each panel is added under its card name. The terms panel goes first so that it is the visible
    * card, in step with mode starting at PAGE1_MODE.
    */
   private void setCards() {
      this.cardsPanel = new JPanel(new CardLayout());
      this.cardsPanel.setOpaque(false);
      this.cardsPanel.add(this.getProductActivationTermsPanel(), PAGE_ONE);
      this.cardsPanel.add(this.getSoftwarePanel(), PAGE_TWO);
      this.cardsPanel.add(this.getConfirmationPanel(), PAGE_THREE);
      this.cardsPanel.add(this.getOfflineActivationStartPanel(), PAGE_FOUR);
      this.cardsPanel.add(this.getOfflineActivationAnfordernPanel(), PAGE_FIVE);
      this.cardsPanel.add(this.getOfflineActivationExecutionPanel(), PAGE_SIX);
	    this.cardsPanel.add(this.getRegistrationPanel(), PAGE_SEVEN);
		this.getMainPanel().add(this.cardsPanel, BorderLayout.CENTER);
   }

   /**
    * Like the other panel getters, it creates the panel lazily once and then reuses it, so input
    * entered on a page survives switching cards.
    */
   private OfflineActivationStartPanel getOfflineActivationStartPanel() {
		 if(this.offlineActivationStartPanel == null) {
			 offlineActivationStartPanel = new OfflineActivationStartPanel(this, uiConfiguration.getTextColor(),uiConfiguration.getButtonBackgroundColor());
		 }

		 return offlineActivationStartPanel;
	 }

   /**
    * Unlike the start panel, this one also receives the full configuration and the license
    * service.
    */
   private OfflineActivationAnfordernPanel getOfflineActivationAnfordernPanel() {
		 if(offlineActivationAnfordernPanel == null) {
			 offlineActivationAnfordernPanel = new OfflineActivationAnfordernPanel(this,uiConfiguration,softwareLicenseService);
		 }

		 return offlineActivationAnfordernPanel;
	 }

   private OfflineActivationExecutionPanel getOfflineActivationExecutionPanel() {
		 if(offlineActivationExecutionPanel == null) {
			 offlineActivationExecutionPanel = new OfflineActivationExecutionPanel(this,uiConfiguration,softwareLicenseService,uiConfiguration.getTextColor(),uiConfiguration.getButtonBackgroundColor());
		 }

		 return offlineActivationExecutionPanel;
	 }

   private ProductActivationTermsPanel getProductActivationTermsPanel() {
      if (this.productActivationTermsPanel == null) {
          this.productActivationTermsPanel = new ProductActivationTermsPanel(this,uiConfiguration);
      }

      return this.productActivationTermsPanel;
   }

   /**
    * Messages are reloaded first so that every label set below uses the current texts. Initially
    * only cancel and next are visible; ok, back and offline start hidden together with their
    * struts.
    */
   private void setButtons() {
	   LicenseUIMessages.reload();

      this.cancelButton = this.getButton4();
      this.cancelButton.setText(LicenseUIMessages.getString("cancel"));
      this.cancelButton.addActionListener(e -> handleCancel());

      this.okButton = this.getButton3();
      this.okButton.setText(LicenseUIMessages.getString("common.ok"));
      this.okButton.addActionListener(e -> handleOk());
      this.okButton.setVisible(false);
      this.okButtonStrut = this.getButton3Strut();
      this.okButtonStrut.setVisible(false);
      offlineActivationButton = this.getButton0();
offlineActivationButton.setText(LicenseUIMessages.getString("ProductActivationDialog.offlineActivation"));
offlineActivationButton.addActionListener(e-> startOfflineActivation());
offlineActivationButton.setVisible(false);
offlineActivationButtonStrut = this.getButton0Strut();
offlineActivationButtonStrut.setVisible(false);
      this.backButton = this.getButton1();
      this.backButton.setText(LicenseUIMessages.getString("ProductActivationDialog.back"));
      this.backButton.addActionListener(e -> handleBack());
      this.backButton.setVisible(false);
      this.backButtonStrut = this.getButton1Strut();
      this.backButtonStrut.setVisible(false);
      this.nextButton = this.getButton2();
      this.nextButton.setText(LicenseUIMessages.getString("ProductActivationDialog.accept"));
      // A ParseException from handleNext is only logged; the mode and the visible card stay as
      // they were.
      nextButton.addActionListener(e -> {
		try {
			handleNext();
		} catch (ParseException e1) {
			ProductActivationDialog.LOGGER.error(e1);
		}
	});
      this.nextButtonStrut = this.getButton2Strut();
   }

   private ProductActivationConfirmationPanel getConfirmationPanel() {
      if (this.confirmationPanel == null) {
          this.confirmationPanel = new ProductActivationConfirmationPanel(uiConfiguration.getTextColor());
      }

      return this.confirmationPanel;
   }

   private ProductActivationSoftwarePanel getSoftwarePanel() {
      if (this.softwarePanel == null) {
          this.softwarePanel = new ProductActivationSoftwarePanel(uiConfiguration.getTextColor());
      }

      return this.softwarePanel;
   }

	private RegistrationPanel getRegistrationPanel() {
		 if(this.registrationPanel == null) {
			 this.registrationPanel = new RegistrationPanel(uiConfiguration.getTextColor());
		 }

		 return this.registrationPanel;
	 }

   /**
    * Back targets: modes 6 and 8 go to the offline start page, mode 2 goes to the terms, modes 3,
    * 4 and 7 go to key entry, and mode 5 goes to the registration page in offline mode. In mode 1
    * nothing happens.
    */
   protected void handleBack() {
	    if(mode == PAGE8_MODE) {
	    	startOfflineActivation();
	    } else if(mode == PAGE2_MODE) {
	    	backtoTermsPanel();
		} else if(mode == PAGE3_MODE || mode == PAGE4_MODE || mode == PAGE7_MODE) {
		    this.backToActivationPanel();
	    } else if(mode == PAGE6_MODE) {
	    	startOfflineActivation();
		} else if(mode == PAGE5_MODE) {
	    	showOfflineRegistrationPanel();
		}
   }

   /**
    * Restores the navigation width, since this is also reached from the narrowed offline start
    * page, and shows back, next and offline again with next enabled.
    */
   private void backToActivationPanel() {
	    mode = PAGE2_MODE;
	    nextButton.setText(LicenseUIMessages.getString(PRODUCT_ACTIVATION_DIALOG_ACTIVATE));
    	restoreNavigationPanelDimension();
	    final CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
	    cl.show(this.cardsPanel,PAGE_TWO);
	    getSoftwarePanel().requestFocusInActivationKey();
	    backButton.setVisible(true);
	    backButtonStrut.setVisible(true);
	    nextButton.setVisible(true);
	    nextButtonStrut.setVisible(true);
	    nextButton.setEnabled(true);
	    this.nextButton.setText(LicenseUIMessages.getString(PRODUCT_ACTIVATION_DIALOG_ACTIVATE));
	    this.offlineActivationButton.setVisible(true);
		this.offlineActivationButtonStrut.setVisible(true);
    }

	/**
	 * goToActivationPanel removed the navigation panel's first child, and fillNavigationPanel is
	 * called here when returning to the terms page. The back strut is left as it was.
	 */
	private void backtoTermsPanel() {
		mode = PAGE1_MODE;
		final CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
		cl.show(this.cardsPanel,PAGE_ONE);
		this.nextButton.setText(LicenseUIMessages.getString("ProductActivationDialog.accept"));
		this.backButton.setVisible(false);
		getProductActivationTermsPanel().fillNavigationPanel();
		this.offlineActivationButton.setVisible(false);
		this.offlineActivationButtonStrut.setVisible(false);
	}

	private void restoreNavigationPanelDimension() {
		this.getNavigationPanel().setPreferredSize(originalNavigationPanelDimension);
	}

	/**
	 * Mode 4. The width is divided by 10 in integer arithmetic before multiplying, so an original
	 * width of 455 gives 45*6 = 270. The back button keeps its current visibility.
	 */
	private void startOfflineActivation() {
		mode = PAGE4_MODE;
		// the offline pages use a narrower navigation bar (60% of the original width)
		this.getNavigationPanel().setPreferredSize(new Dimension(originalNavigationPanelDimension.width/10*6,originalNavigationPanelDimension.height));
		this.offlineActivationButton.setVisible(false);
		this.offlineActivationButtonStrut.setVisible(false);
		this.nextButton.setVisible(false);
		this.nextButtonStrut.setVisible(false);
		final CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
		cl.show(this.cardsPanel,PAGE_FOUR);
	}

	/**
	 * Next actions: mode 1 goes to key entry, mode 6 reads the V2C file, modes 7 and 8 check the
	 * registration data, and mode 2 starts online activation. Modes 3, 4 and 5 do nothing, because
	 * next is hidden in those modes.
	 */
	private void handleNext() throws ParseException {
		if(mode == PAGE1_MODE) {
			goToActivationPanel();
		} else if(mode == PAGE6_MODE) {
			executeV2c();
		} else if(mode == PAGE7_MODE || mode == PAGE8_MODE) {
			activateOnlineOrOffline();
		} else if(mode == PAGE2_MODE) {
			activate();
		}
	}

	/**
	 * When the inputs are valid, the customer is built from the panel before branching. Mode 8
	 * continues to the offline Anfordern page, and mode 7 activates online with that customer.
	 */
	private void activateOnlineOrOffline() {
		if(!this.getRegistrationPanel().isInputsValid()) {
			 this.notifyInvalidRegistrationData();
		 } else {
			 registeredCustomer = this.getRegistrationPanel().createRegisteredCustomer();
			 if (mode == PAGE8_MODE) {
			 	 showOfflineActivationAnfordernPanel();
			 }  else {
				 activate(true);
			 }
		 }
	}

	/**
	 * With no chosen file the user gets an error and the dialog stays on the execution page with
	 * mode 6.
	 */
	private void executeV2c() {
		 final String path = this.getOfflineActivationExecutionPanel().getV2CPath();
		 if(path == null) {
			 this.showNullPathError();
		 } else {
			 updateFromV2c(path);
		 }
	}

	/**
	 * There are three outcomes: an invalid key shows an error, a lookup failure shows the
	 * confirmation page with the exception's info, and otherwise the dialog either activates
	 * directly or asks for registration first.
	 */
	private void activate() {
		boolean activationDataOk = this.isActivationKeyValid();
		if (!activationDataOk) {
			this.handleWrongActivationData();
		} else {
			boolean isRegistered = false;
			boolean exceptionWasThrown = false;
			try {
				// Besides the boolean result, this call stores the found customer, or null, in
				// registeredCustomer.
				isRegistered = this.isRegistered();
			} catch (LicenseServiceException e) {
				notifyIsRegisteredException(e);
				exceptionWasThrown = true;
			}

			if (!exceptionWasThrown) {
				if (isRegistered) {
					// With false, performActivation hands the service a null customer even though
					// the lookup found one.
					this.activate(false);
				} else {
					gotoRegistrationPanel();
				}
			}
		}
	}

	/**
	 * ProductActivationFlow receives the confirmation and activation steps as callbacks. Both
	 * fields are overwritten with its result, and when it does not ask for the confirmation page
	 * the current page stays visible.
	 */
	private void activate(boolean withRegistrationData) {
		ProductActivationFlow.Result result = ProductActivationFlow.run(
				this::resolveConfirmation,
				() -> performActivation(withRegistrationData));
		this.licenseInfo = result.info();
		this.activated = result.activated();
		if (result.shouldShowConfirmationPanel()) {
			this.goToConfirmationPanel();
		}
	}

	/**
	 * showConfirmDialog returns YES_OPTION, which has the same value 0 as OK_OPTION, for Yes. No
	 * or closing the window returns another value and maps to CANCELLED.
	 */
	private ProductActivationFlow.ConfirmationOutcome resolveConfirmation() {
        int confirmation = this.confirmActivation();
		return (confirmation == JOptionPane.OK_OPTION)
				? ProductActivationFlow.ConfirmationOutcome.ACCEPTED
				: ProductActivationFlow.ConfirmationOutcome.CANCELLED;
	}

	/**
	 * The wait cursor is reset in finally, so it is cleared even when the service call throws. The
	 * customer is passed only when withRegistrationData is true.
	 */
	private LicenseServiceInfo performActivation(boolean withRegistrationData) {
		try {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			return softwareLicenseService.activate(this.gatherActivationData().getActivationKey(), withRegistrationData ? this.registeredCustomer : null);
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	private void showNullPathError() {
		final String title = LicenseUIMessages.getString("ProductActivationDialog.mustChooseC2V.title");
	    final String message = LicenseUIMessages.getString("ProductActivationDialog.mustChooseC2V.message");
	    JOptionPane.showMessageDialog(this.getContentPane(), message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * After the message, focus goes back to the key field so the user can correct it.
	 */
	private void handleWrongActivationData() {
		 final String title = LicenseUIMessages.getString("ProductActivationDialog.mustInputActivationKey.title");
		 final String message = LicenseUIMessages.getString("ProductActivationDialog.mustInputActivationKey.message");
		 JOptionPane.showMessageDialog(this.getContentPane(), message, title, JOptionPane.ERROR_MESSAGE);
		 this.getSoftwarePanel().requestFocusInActivationKey();
	}

	/**
	 * Mode 7. Next is relabelled and the offline option is hidden, while back stays visible and
	 * returns to key entry.
	 */
	private void gotoRegistrationPanel() {
		 mode = PAGE7_MODE;
		 final CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
		 cl.show(this.cardsPanel,PAGE_SEVEN);
		 this.nextButton.setText(LicenseUIMessages.getString("ProductActivationDialog.next"));
		 this.offlineActivationButton.setVisible(false);
		 this.offlineActivationButtonStrut.setVisible(false);
	 }

	/**
	 * Buttons depend on activated: when true only ok remains, otherwise cancel and back stay. For
	 * example, activated false with status 1105 hides offline, while activated false with
	 * licenseInfo null offers offline.
	 */
	private void goToConfirmationPanel() {
		this.getConfirmationPanel().setLicenseServiceInfo(licenseInfo, activated, this.gatherActivationData());
		mode = PAGE3_MODE;
		CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
		cl.show(this.cardsPanel, PAGE_THREE);
		this.okButton.setVisible(activated);
		this.okButtonStrut.setVisible(activated);
		this.cancelButton.setVisible(!activated);
		this.backButton.setVisible(!activated);
		this.backButtonStrut.setVisible(!activated);
		this.nextButton.setVisible(false);
		this.nextButtonStrut.setVisible(false);
		// for these status codes offline activation is not offered
		boolean offlineUseless = false;
		if (licenseInfo != null) {
			int code = licenseInfo.getStatusCode();
			offlineUseless = code == 1104
					|| code == 1105
					|| code == 1106;
		}
		this.offlineActivationButton.setVisible(!activated && !offlineUseless);
		this.offlineActivationButtonStrut.setVisible(!activated && !offlineUseless);
	}

   /**
    * The key details come from the service for the key currently typed and are shown as a
    * scrolling list inside a Yes/No dialog.
    */
   private int confirmActivation() {
      List<String> productKeyDetail = this.softwareLicenseService.getProductKeyDetail(this.gatherActivationData().getActivationKey());
      JPanel listPanel = this.getProductKeyDetailPanel(productKeyDetail);
      String title = LicenseUIMessages.getString("ProductActivationDialog.productKeyDetail.title");
      return JOptionPane.showConfirmDialog(this, listPanel, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
   }

   /**
    * Mirrors goToConfirmationPanel but passes false to the panel, uses the existing value of
    * activated for the buttons, and hides offline only for status 1104.
    */
   private void notifyIsRegisteredException(LicenseServiceException e) {
		 LOGGER.error(e);
		 this.licenseInfo = e.getLicenseServiceInfo();
		 this.getConfirmationPanel().setLicenseServiceInfo(licenseInfo,false,this.gatherActivationData());
		 mode = PAGE3_MODE;
		 CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
		 cl.show(this.cardsPanel,PAGE_THREE);
		 this.okButton.setVisible(activated);
		 this.okButtonStrut.setVisible(activated);
		 this.cancelButton.setVisible(!activated);
		 this.backButton.setVisible(!activated);
		 this.backButtonStrut.setVisible(!activated);
		 this.nextButton.setVisible(false);
		 this.nextButtonStrut.setVisible(false);
		 boolean is1104 = false;
		 if (licenseInfo != null) {
			 is1104 = licenseInfo.getStatusCode() == 1104;
		 }
		 this.offlineActivationButton.setVisible(!activated && !is1104);
		 this.offlineActivationButtonStrut.setVisible(!activated && !is1104);
	}

	/**
	 * The email check is tested first, so an invalid email wins over missing mandatory fields. In
	 * both branches focus moves to the software panel's key field.
	 */
	private void notifyInvalidRegistrationData() {
		 String title;
		 String message;
		 if(!this.getRegistrationPanel().isEmailValid()) {
			 title = LicenseUIMessages.getString("RegistrationPanel.invalidEmail.title");
			 message = LicenseUIMessages.getString("RegistrationPanel.invalidEmail.message");
			 JOptionPane.showMessageDialog(this.getContentPane(), message, title, JOptionPane.ERROR_MESSAGE);
			 this.getSoftwarePanel().requestFocusInActivationKey();
		 } else {
			 title = LicenseUIMessages.getString("RegistrationPanel.mustFillMandatoryFields.title");
			 message = LicenseUIMessages.getString("RegistrationPanel.mustFillMandatoryFields.message");
			 JOptionPane.showMessageDialog(this.getContentPane(), message, title, JOptionPane.ERROR_MESSAGE);
			 this.getSoftwarePanel().requestFocusInActivationKey();
		 }
	 }

   /**
    * licenseInfo and activated are reset first, so nothing from an earlier attempt carries over.
    * Failures are logged, and a LicenseServiceException supplies its info for the confirmation
    * page.
    */
   private void updateFromV2c(String path) {
	  this.licenseInfo = null;
      try {
         this.activated = false;
         String content = FileUtils.readFile(path);
         // extract the V2C XML document from the file content
         Pattern p = Pattern.compile("<\\?xml[\\s\\S]*</hasp_info>");
         Matcher m = p.matcher(content);
         if (m.find()) {
            String v2cStr = m.group();
            this.softwareLicenseService.update(v2cStr);
            // This is reached only when update returns without throwing.
            this.activated = true;
         } else {
            String message = LicenseUIMessages.getString("UpgradeDatenEingebenDialog.wrongUpgradeData.message");
   			 String title = LicenseUIMessages.getString("UpgradeDatenEingebenDialog.wrongUpgradeData.title");
   			 // With a null parent, Swing places the message on its default frame rather than over
   			 // this dialog.
   			 JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
         }
      } catch (HeadlessException | IOException e) {
         LOGGER.error(e);
      } catch (LicenseServiceException e) {
         LOGGER.error(e);
         licenseInfo = e.getLicenseServiceInfo();
      }

      // Runs on every path, including after the error message or a logged exception, so the user
      // always lands on the confirmation page.
      goToConfirmationPanel();
   }

   /**
    * Removes the navigation panel's first child, which backtoTermsPanel later hands back to the
    * terms panel's fillNavigationPanel, then repaints and focuses the key field.
    */
   private void goToActivationPanel() {
      this.mode = PAGE2_MODE;
      this.offlineActivationButton.setVisible(true);
	  this.offlineActivationButtonStrut.setVisible(true);
	  this.nextButton.setText(LicenseUIMessages.getString(PRODUCT_ACTIVATION_DIALOG_ACTIVATE));
	  this.backButton.setVisible(true);
      this.backButtonStrut.setVisible(true);
 	  getNavigationPanel().remove(0);
 	  this.repaint();
 	  CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
      cl.show(this.cardsPanel, PAGE_TWO);
      this.getSoftwarePanel().requestFocusInActivationKey();
   }

   /**
    * The lookup overwrites registeredCustomer each time, so when a new key is not found the
    * earlier customer is replaced by null.
    */
   private boolean isRegistered() {
      final String key = this.gatherActivationData().getActivationKey();

      this.registeredCustomer =  this.softwareLicenseService.getActivationService()
            .findRegisteredCustomer(key)
            .orElse(null);
     
      return this.registeredCustomer != null;
   }

   /**
    * The explanation sits at the top, the scrolling list of details in the centre and the question
    * at the bottom.
    */
   private JPanel getProductKeyDetailPanel(List<String> productKeyDetail) {
      JPanel panel = new JPanel(new BorderLayout(5, 5));
      panel.add(new JLabel(LicenseUIMessages.getString("ProductActivationDialog.productKeyDetail.message")), BorderLayout.NORTH);
      panel.add(this.getListScroller(productKeyDetail), BorderLayout.CENTER);
      panel.add(new JLabel(LicenseUIMessages.getString("ProductActivationDialog.productKeyDetail.question")), BorderLayout.SOUTH);
      return panel;
   }

   /**
    * Five rows are visible. With eight detail entries, five show at once and the scroll pane
    * supplies a scrollbar for the rest.
    */
   private JScrollPane getListScroller(List<String> productKeyDetail) {
      final JList<String> list = new JList<>(productKeyDetail.toArray(new String[0]));
      list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
      list.setLayoutOrientation(JList.VERTICAL);
      list.setVisibleRowCount(LIST_VISIBLE_ROWS);
      return new JScrollPane(list);
   }

   /**
    * Ok and cancel close the dialog in the same way; the outcome remains in activated.
    */
   private void handleCancel() {
      this.setVisible(false);
      this.dispose();
   }

   private void handleOk() {
      this.setVisible(false);
      this.dispose();
   }

   /**
    * A new object is built on every call. If reading the key text throws, both setters are skipped
    * and the error is only logged.
    */
   private ActivationData gatherActivationData() {
      ActivationData activationData = new ActivationData();

      try {
         activationData.setActivationKey(this.getSoftwarePanel().getActivationKeyText());
         activationData.setCustomer(this.registeredCustomer);
       } catch (ParseException e) {
         LOGGER.error(e);
      }

      return activationData;
   }
   
   /**
    * Validity is decided by the software panel's activation key component, not by this dialog.
    */
   private boolean isActivationKeyValid() {
	      return this.getSoftwarePanel().getActivationKey().isInputValid();
	   }

/**
 * Mode 5. Next and offline are hidden, and back stays, so handleBack returns to the registration
 * page in offline mode.
 */
public void showOfflineActivationAnfordernPanel() {
	 mode = PAGE5_MODE;
	 this.offlineActivationButton.setVisible(false);
	 this.offlineActivationButtonStrut.setVisible(false);
	 this.nextButton.setVisible(false);
	 this.nextButtonStrut.setVisible(false);
	 CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
	 cl.show(this.cardsPanel,PAGE_FIVE);
	}

/**
 * An invalid key shows the error and then returns to key entry. A valid key continues to the
 * registration page on the offline path.
 */
public void requestOfflineActivation() {
	 if(!this.isActivationKeyValid()) {
		 this.handleWrongActivationData();
		 this.backToActivationPanel();
     } else {
		 this.showOfflineRegistrationPanel();
	 }
}

/**
 * Mode 8 shows the same registration card as mode 7. In this mode handleNext validates the inputs
 * and then opens the offline Anfordern page instead of activating.
 */
public void showOfflineRegistrationPanel() {
	mode = PAGE8_MODE;
	this.offlineActivationButton.setVisible(false);
	this.offlineActivationButtonStrut.setVisible(false);
    this.nextButton.setText(LicenseUIMessages.getString("ProductActivationDialog.next"));
	this.nextButton.setVisible(true);
	this.nextButtonStrut.setVisible(true);
	CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
	cl.show(this.cardsPanel,PAGE_SEVEN);
}

	/**
	 * Mode 6. This restores the width narrowed by startOfflineActivation and shows next, which in
	 * this mode reads the chosen V2C path.
	 */
	public void showOfflineActivationExecutionPanel() {
		 mode = PAGE6_MODE;
		 this.offlineActivationButton.setVisible(false);
		 this.offlineActivationButtonStrut.setVisible(false);
		 this.restoreNavigationPanelDimension();
		 this.nextButton.setVisible(true);
		 this.nextButtonStrut.setVisible(true);
		 CardLayout cl = (CardLayout) this.cardsPanel.getLayout();
		 cl.show(this.cardsPanel,PAGE_SIX);
	}

/**
 * The key is read through gatherActivationData, so a ParseException leaves it unset.
 */
public String getProductKey() {
	 return this.gatherActivationData().getActivationKey();
}

/**
 * The protection key comes from the service, and the customer is whatever registeredCustomer holds
 * at the time of the call.
 */
public void saveActivationData() {
	 saveActivationData(this.gatherActivationData(), softwareLicenseService.getProtectionKeyId());
	}

	private void saveActivationData(ActivationData activationData, String protectionKey) {
		final LicenseData licenseData = buildLicenseData(activationData, protectionKey, activationData.getCustomer());

		LicenseDataService.saveLicenseData(licenseData);
	}

	/**
	 * Without a name, first and last name of the default contact are joined with one space, so "A"
	 * and "B" give "A B". Without a customer, name and email stay null.
	 */
	private static LicenseData buildLicenseData(ActivationData activationData, String protectionKey, Customer customer) {
		LicenseData licenseData;
		if (customer != null) {
			String name = customer.getName();
			if (name == null) {
				DefaultContact defaultContact = customer.getDefaultContact();
				name = defaultContact.getFirstName() + ' ' + defaultContact.getLastName();
			}

			licenseData = new LicenseData(name,activationData.getActivationKey(),protectionKey,customer.getDefaultContact().getEmailId());
		} else {
			// The arguments are suppliers, so log4j computes them only when warn logging is
			// enabled.
			LOGGER.warn("Could not fetch customer information for protection key {}. {}", () -> protectionKey, () -> activationData);
			licenseData = new LicenseData(null,activationData.getActivationKey(),protectionKey,null);
		}

		return licenseData;
	}

	/**
	 * Builds a fresh customer from the registration panel rather than using registeredCustomer,
	 * and writes one "label = value" line per field, each ending in "\n".
	 */
	public String getCustomerInfo() {
	 StringBuilder sb = new StringBuilder();
	 Customer customer = this.getRegistrationPanel().createRegisteredCustomer();
	 String name = customer.getName();
	 if (name == null) {
	 	name = customer.getDefaultContact().getFirstName()+' '+customer.getDefaultContact().getLastName();
	 }

	 sb.append(LicenseUIMessages.getString("RegistrationPanel.name")).append(" = ").append(name).append("\n");
	 // Only the first address entry is used. The street line is written only when the street is
	 // non-empty, while the zip, city, phone and email lines are always appended.
	 String address = customer.getAddresses().getAddress().getFirst().getStreet();
	 if (address != null && !address.isEmpty()) {
		 sb.append("Adresse = ").append(address).append("\n");
	 }
	 sb.append(LicenseUIMessages.getString("RegistrationPanel.plz")).append(" = ").append(customer.getAddresses().getAddress().getFirst().getZip()).append("\n");
	 sb.append(LicenseUIMessages.getString("RegistrationPanel.ort")).append(" = ").append(customer.getAddresses().getAddress().getFirst().getCity()).append("\n");
	 sb.append(LicenseUIMessages.getString("RegistrationPanel.phone")).append(" = ").append(customer.getPhone()).append("\n");
	 sb.append("E-Mail = ").append(customer.getDefaultContact().getEmailId()).append("\n");
	 return sb.toString();
	}

}
