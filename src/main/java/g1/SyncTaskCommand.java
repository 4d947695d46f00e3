package g1;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens the connection for a URL (the hook through which the app's HTTP requests pass).
 */
public abstract class SyncTaskCommand {
    public static URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
