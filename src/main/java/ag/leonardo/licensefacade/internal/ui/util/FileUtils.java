package ag.leonardo.licensefacade.internal.ui.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Reading and writing the text files of the license dialogs, and picking them.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads the whole file as UTF-8 text; bytes that are no UTF-8 are replaced.
     *
     * @param path the path of the file
     * @return the content of the file
     * @throws IOException if the file cannot be read
     */
    public static String readFile(String path) throws IOException {
        // Path.of throws an unchecked InvalidPathException for a path the file system cannot
        // represent; it does not become an IOException.
        return new String(Files.readAllBytes(Path.of(path)), StandardCharsets.UTF_8);
    }

    /**
     * Writes the text to the file as UTF-8, replacing its content.
     *
     * @param file the file
     * @param content the text
     * @throws IOException if the file cannot be written
     */
    public static void writeFile(File file, String content) throws IOException {
        // With no open options the file is created or truncated. Text that UTF-8 cannot encode,
        // such as an unpaired surrogate, fails with an IOException.
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    /**
     * Lets the user pick the file to save to. If the user names it without the extension, the
     * extension is added.
     *
     * @param parent the parent of the file chooser
     * @param suggestedFileName the file name proposed, may be null
     * @param extension the extension without dot, may be null for any file
     * @param description the description of the extension
     * @return the file picked, or null if the user cancelled
     */
    public static File chooseFileToSave(Component parent, String suggestedFileName, String extension,
            String description) {
        JFileChooser chooser = createChooser(extension, description);
        if (suggestedFileName != null) {
            // A bare name is proposed in the chooser's current directory.
            chooser.setSelectedFile(new File(suggestedFileName));
        }
        // Both cancelling and a chooser error give null.
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // The check ignores case: "key.C2V" stays as it is, "key" becomes "key.c2v", and "key.txt"
        // becomes "key.txt.c2v".
        if (extension != null && !file.getName().toLowerCase().endsWith("." + extension.toLowerCase())) {
            file = new File(file.getParentFile(), file.getName() + "." + extension);
        }
        return file;
    }

    /**
     * Lets the user pick the file to open.
     *
     * @param parent the parent of the file chooser
     * @param extension the extension without dot, may be null for any file
     * @param description the description of the extension
     * @return the file picked, or null if the user cancelled
     */
    public static File chooseFileToOpen(Component parent, String extension, String description) {
        JFileChooser chooser = createChooser(extension, description);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // The user can switch to the "All Files" filter, so the file may have any extension;
        // callers have to check the content.
        return chooser.getSelectedFile();
    }

    private static JFileChooser createChooser(String extension, String description) {
        JFileChooser chooser = new JFileChooser();
        if (extension != null) {
            // Adds the filter and selects it; the chooser's "All Files" filter stays available.
            chooser.setFileFilter(new FileNameExtensionFilter(description, extension));
        }
        return chooser;
    }
}
