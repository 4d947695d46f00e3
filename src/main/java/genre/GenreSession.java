/*
 * Each change commits the prefs first and only then asks the service to sync, so the sync sees the
 * new state. token is left for callers to set, and genreId is always 1.
 */
package genre;

import android.content.Context;

import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.nantokadic.NantokaDicPrefs;

/**
 * An edit of one cloud dictionary genre, the prefix dictionary: it holds the genre's token from
 * the cloud dictionary service, and each change is stored and then synced to the cloud.
 */
public final class GenreSession {
    public static final int GENRE_NANTOKADIC = 1;

    public final int genreId = GENRE_NANTOKADIC;
    public String token;

    private final Context context;
    private final AtokCloudDicService service;

    public GenreSession(Context context, AtokCloudDicService service) {
        this.context = context;
        this.service = service;
    }

    public void enable() {
        NantokaDicPrefs.from(context).beginEdit().enable().commit();
        service.startSync(null);
    }

    public void disable() {
        NantokaDicPrefs.from(context).beginEdit().disable().commit();
        service.startSync(null);
    }
}
