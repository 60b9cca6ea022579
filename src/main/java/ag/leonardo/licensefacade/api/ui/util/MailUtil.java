package ag.leonardo.licensefacade.api.ui.util;

import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes e-mails to the support with the mail client of the system. Where there is none, the user
 * is told so.
 */
public final class MailUtil {

    private static final int TIMEOUT_MS = 5000;

    private static final Logger LOGGER = LogManager.getLogger(MailUtil.class);

    private MailUtil() {
    }

    /**
     * Opens a new e-mail to the given address.
     *
     * @param address the address of the recipient
     * @param subject the subject
     */
    public static void mailProblem(String address, String subject) {
        mail(null, address, subject, "");
    }

    /**
     * Opens a new e-mail with the given text to the license support.
     *
     * @param text the text of the e-mail
     * @param subject the subject
     */
    public static void mailString(String text, String subject) {
        mail(null, LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.infoEmail"), subject, text);
    }

    /**
     * Opens a new e-mail to the support with the application information, naming the error log and
     * the diagnostics file to attach. On Windows the error log is shown in the Explorer, ready to be
     * dragged into the e-mail.
     *
     * @param errorLogFileName the error log, may be null
     * @param applicationInfo the information about the application
     * @param parent the parent of the messages
     * @param windows whether the system is Windows
     * @param diagnosticsFilePath the diagnostics file, may be null
     */
    public static void mailErrorLog(String errorLogFileName, String applicationInfo, Component parent,
            boolean windows, String diagnosticsFilePath) {
        // Only existing regular files are kept, the error log before the diagnostics file; nulls
        // and missing paths are dropped.
        List<String> attachments = Stream.of(errorLogFileName, diagnosticsFilePath)
                .filter(Objects::nonNull)
                .filter(path -> new File(path).isFile())
                .toList();
        // Null application information gives an empty body.
        StringBuilder body = new StringBuilder(Objects.toString(applicationInfo, ""));
        if (!attachments.isEmpty()) {
            body.append("\n\n").append(LicenseUIMessages.getString("MailUtil.errorLog.attach"));
            attachments.forEach(path -> body.append('\n').append(path));
        }
        boolean opened = mail(parent, LicenseUIMessages.getString("hotlineLabelEmail"),
                LicenseUIMessages.getString("MailUtil.errorLog.subject"), body.toString());
        // The Explorer opens only when the mail client opened, on Windows, and with at least one
        // file; it shows only the first file, the error log when that exists.
        if (opened && windows && !attachments.isEmpty()) {
            try {
                // "/select," and the path form a single argument, so the Explorer opens the folder
                // with that file selected.
                new ProcessBuilder("explorer.exe", "/select," + attachments.getFirst()).start();
            } catch (IOException e) {
                LOGGER.warn("Could not show {} in the Explorer", attachments.getFirst(), e);
            }
        }
    }

    /**
     * Loads the content of the URL into a file of that name in the temporary directory.
     *
     * @param url the URL
     * @param fileName the name of the file
     * @return the file, which does not exist if the URL could not be loaded
     */
    public static File loadToTempFile(String url, String fileName) {
        // The same name in the temporary directory is reused, and an earlier file is replaced.
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        try {
            URLConnection connection = URI.create(url).toURL().openConnection();
            // 5000 ms caps the connect and the read at 5 seconds each; a timeout of 0 would let
            // them wait forever.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not load {}", url, e);
            try {
                // A partly written file is removed, so callers can test exists() for success.
                Files.deleteIfExists(file.toPath());
            } catch (IOException e1) {
                LOGGER.warn("Could not delete {}", file, e1);
            }
        }
        return file;
    }

    /**
     * Opens a new e-mail in the mail client of the system, or tells the user that there is none.
     *
     * @return whether the mail client was opened
     */
    private static boolean mail(Component parent, String address, String subject, String body) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            // Subject and body are encoded; the address is put in as given.
            URI uri = URI.create("mailto:" + address + "?subject=" + encode(subject) + "&body=" + encode(body));
            try {
                Desktop.getDesktop().mail(uri);
                return true;
            } catch (IOException | UnsupportedOperationException | SecurityException e) {
                LOGGER.warn("Could not open the mail client", e);
            }
        }
        // Reached when mail is not supported or opening failed; the address fills {0} so the user
        // can write by hand.
        JOptionPane.showMessageDialog(parent,
                MessageFormat.format(LicenseUIMessages.getString("MailUtil.noMailClient.message"), address),
                LicenseUIMessages.getString("MailUtil.noMailClient.title"), JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private static String encode(String text) {
        // Normalising first keeps an existing "\r\n" from becoming "\r\r\n"; "a\nb" and "a\r\nb"
        // both become "a\r\nb".
        String lines = text.replace("\r\n", "\n").replace("\n", "\r\n");
        // URLEncoder writes spaces as "+", which mail clients show literally; "a b" becomes
        // "a%20b". A literal "+" was already turned into "%2B".
        return URLEncoder.encode(lines, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
