package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.commons.config.ConfigLoader;
import ag.leonardo.commons.config.Configuration;
import ag.leonardo.licensefacade.api.model.StartupWarning;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Persists which startup warnings the user has dismissed, so a dismissed warning need not resurface.
///
/// A [StartupWarning] is never persisted when raised; only a *dismissal* is. Each kind records the
/// token it was dismissed for, so a different warning of the same kind still appears.
///
/// @see StartupWarning
public final class StartupWarningSuppression {

    /// The configuration key prefix the persisted warning state lives under.
    static final String KEY_PREFIX = "licenseManager.startupWarning.";

    private static final Logger LOGGER = LogManager.getLogger(StartupWarningSuppression.class);
    private static final String DISMISSED = ".dismissed";

    private final Configuration state;

    /// Holds the warning state in the given configuration.
    ///
    /// @param state the configuration to read dismissals from and record dismissals into
    public StartupWarningSuppression(Configuration state) {
        this.state = state;
    }

    /// Loads the warning state held in the settings file at `file`.
    ///
    /// @param file the settings file
    /// @return the suppression state
    public static StartupWarningSuppression in(Path file) {
        return new StartupWarningSuppression(ConfigLoader.from(file));
    }

    /// Reports whether `warning` has to be shown.
    ///
    /// It is suppressed only when the same warning - same kind and same token - was dismissed before.
    ///
    /// @param warning the warning that was raised
    /// @return `true` to show it to the user, `false` to say nothing
    public boolean shows(StartupWarning warning) {
        // The filter empties the Optional both when nothing was stored and when a different token
        // was stored, so the warning shows in both cases. It stays hidden only when the stored
        // token equals this warning's token exactly.
        return state.get(key(warning)).filter(warning.token()::equals).isEmpty();
    }

    /// Records that `warning` was dismissed, so the same warning is not raised again.
    ///
    /// The file is only saved when the recorded state actually changed. A failed save is logged and dropped.
    ///
    /// @param warning the warning the user dismissed
    public void recordDismissal(StartupWarning warning) {
        // The file is written only when set returns true. If set reports no change, for example on
        // a repeat dismissal of the same token, nothing is written.
        if (state.set(key(warning), warning.token())) {
            save();
        }
    }

    private void save() {
        try {
            state.save();
        } catch (IOException | RuntimeException e) {
            LOGGER.warn(() -> "Could not record the dismissed startup warnings", e);
        }
    }

    private static String key(StartupWarning warning) {
        // There is one key per kind, so each kind remembers a single token, and a later dismissal
        // replaces the earlier one. A kind named X maps to
        // "licenseManager.startupWarning.X.dismissed".
        return KEY_PREFIX + warning.kind().name() + DISMISSED;
    }
}
