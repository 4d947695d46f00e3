/*
 * Checks one file against its license code. It builds a LicenseInfo from the path, the code and
 * the session's version numbers, asks the session for a status, and translates that into this
 * task's own codes. Only session status 1 leads to local size and hash checks of the file.
 */
package license;

import java.io.File;

/**
 * Check license status of given file path and return a status code.
 */
public final class LicenseStatus extends AbstractProgress {
    private LicenseInfo info;

    public LicenseStatus(SyncConnection session, String path, String code) {
        // A fallback total of -1 makes getPercent report 0 whenever the handle is absent.
        super(session, path, -1, 0);
        this.info = new LicenseInfo(path, code, session.getVersionMajor(), session.getVersionMinor());
    }

    @Override
    public int computeStatus() {
        if (info.fileExists()) return 2;
        if (!info.hasValidCode()) return 2;

        int status = session.checkStatus(this);
        int state = getState();

        // A getState of 3 or 4 overrides whatever the session returned.
        if (state == 3 || state == 4) return 1;

        // map the session's result to this task's status code
        switch (status) {
            case 1:
                String filePath = info.getFilePath();

                // with mode 2 the file to check is at the handle's path
                int mode = handle.getMode();
                if (mode == 2) {
                    filePath = handle.getPath();
                }

                // The size check runs first and is cheap; the hash is computed only when the size
                // already matches. Both passing gives 0, otherwise 11, the same code that session
                // status 10 maps to.
                status = (info.matchesFileSize(filePath)
                        && info.verifyFileHash(filePath)
                        ? 0 : 11);

                // The mode-2 file at the handle's path is deleted after checking, whether or not
                // it matched.
                if (mode == 2) {
                    (new File(filePath)).delete();
                }
                break;
            case 2:
                status = 3;
                break;
            case 3:
                status = 4;
                break;
            case 5:
                status = 6;
                break;
            case 6:
                status = 8;
                break;
            case 7:
                status = 9;
                break;
            case 8:
                status = 7;
                break;
            case 12:
            case 13:
                status = 5;
                break;
            case 10:
                status = 11;
                break;
            case 18:
                status = 12;
                break;
            case 21:
                status = 14;
                break;
            case 23:
                status = 15;
                break;
            default:
                status = 13;
                break;
        }
        return status;
    }

    @Override
    public long getCurrent() {
        return (handle != null) ? handle.getCurrent() : fallbackDone;
    }

    @Override
    public long getTotal() {
        return (handle != null) ? handle.getTotal() : fallbackTotal;
    }

    public String getLicenseCode() {
        return info.getLicenseCode();
    }
}
