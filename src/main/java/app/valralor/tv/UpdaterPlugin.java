package app.valralor.tv;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page's "Updater" plugin, registered by MainActivity; it offers no native method yet.
 */
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {
}
