package ag.leonardo.licensefacade.testing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Finds and works the components of the windows on screen, as a user would.
 */
public final class SwingDriver {

	private SwingDriver() {
	}

	/** Every component below the given one, itself included. */
	public static Stream<Component> all(Component root) {
		return Stream.concat(Stream.of(root), root instanceof Container container
				? Arrays.stream(container.getComponents()).flatMap(SwingDriver::all)
				: Stream.empty());
	}

	/** The showing windows, newest last. */
	public static List<Window> showingWindows() {
		return Arrays.stream(Window.getWindows()).filter(Window::isShowing).toList();
	}

	/** Waits up to ten seconds for a showing window that holds a component the predicate accepts. */
	public static Window awaitWindow(Predicate<Component> holds) {
		long deadline = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < deadline) {
			Optional<Window> window = showingWindows().stream()
					.filter(w -> all(w).anyMatch(holds))
					.reduce((first, second) -> second);
			if (window.isPresent()) {
				return window.get();
			}
			pause(100);
		}
		throw new AssertionError("no window showed the expected component; showing: " + showingTexts());
	}

	/** Waits for a showing button with the given text and clicks it on the event thread. */
	public static void click(String buttonText) {
		Window window = awaitWindow(hasText(buttonText).and(AbstractButton.class::isInstance));
		AbstractButton button = (AbstractButton) all(window)
				.filter(hasText(buttonText).and(AbstractButton.class::isInstance).and(Component::isShowing))
				.findFirst()
				.orElseThrow();
		SwingUtilities.invokeLater(button::doClick);
		pause(300);
	}

	/** Clicks the button from another thread: for a modal dialog the calling thread waits on. */
	public static void clickLater(String buttonText) {
		Thread.ofVirtual().start(() -> click(buttonText));
	}

	public static Predicate<Component> hasText(String text) {
		return component -> component.isShowing() && text.equals(textOf(component));
	}

	public static Predicate<Component> containsText(String part) {
		return component -> component.isShowing() && textOf(component) != null && textOf(component).contains(part);
	}

	/** The texts of all showing labels, buttons and text components, for assertions and messages. */
	public static String showingTexts() {
		return String.join(" | ", showingWindows().stream()
				.flatMap(SwingDriver::all)
				.filter(Component::isShowing)
				.map(SwingDriver::textOf)
				.filter(text -> text != null && !text.isBlank())
				.toList());
	}

	public static String textOf(Component component) {
		if (component instanceof AbstractButton button) {
			return button.getText();
		}
		if (component instanceof JLabel label) {
			return label.getText();
		}
		if (component instanceof JTextComponent text) {
			return text.getText();
		}
		return null;
	}

	/** Waits for the showing file chooser, picks the file in it and approves, as a user would. */
	public static void chooseFile(java.nio.file.Path file) {
		Window window = awaitWindow(javax.swing.JFileChooser.class::isInstance);
		var chooser = (javax.swing.JFileChooser) all(window).filter(javax.swing.JFileChooser.class::isInstance)
				.findFirst().orElseThrow();
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
		pause(300);
	}

	/** Closes every window left open. */
	public static void disposeAll() {
		for (Window window : Window.getWindows()) {
			SwingUtilities.invokeLater(window::dispose);
		}
		pause(200);
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
