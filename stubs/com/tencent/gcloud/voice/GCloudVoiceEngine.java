// Stand-in for the GCloud voice SDK: the game's voice server and the microphone can't be had here.
// Recordings are plain files, the "server" is a store folder under the app's files dir, reports come out of Poll().
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class GCloudVoiceEngine {
    // Return codes of the calls.
    public static final int SUCC = 0;
    public static final int ERR_NOT_INIT = 1;
    public static final int ERR_PARAM = 2;
    public static final int ERR_FILE_MISSING = 3;
    public static final int ERR_IO = 4;
    public static final int ERR_STATE = 5;

    // Codes carried by the reports.
    public static final int RECORDING_ERROR = 7;
    public static final int UPLOAD_DONE = 11;
    public static final int UPLOAD_ERROR = 12;
    public static final int DOWNLOAD_DONE = 13;
    public static final int DOWNLOAD_ERROR = 14;
    public static final int PLAY_DONE = 21;

    private static final int MIC_READY = 1;
    private static final int RECORD_FAILED = 2;
    private static final int UPLOADED = 3;
    private static final int DOWNLOADED = 4;
    private static final int PLAYED = 5;

    private static GCloudVoiceEngine instance = null;

    private final LinkedList<Report> reports = new LinkedList<Report>();
    private volatile IGCloudVoiceNotify notify = null;
    private File store = null;
    private String gameID = null;
    private boolean ready = false;
    private String recordingPath = null;

    private static class Report {
        final int kind;
        final int code;
        final String path;
        final String fileID;

        Report(int kind, int code, String path, String fileID) {
            this.kind = kind;
            this.code = code;
            this.path = path;
            this.fileID = fileID;
        }
    }

    private GCloudVoiceEngine() {
    }

    public static synchronized GCloudVoiceEngine getInstance() {
        if (instance == null) {
            instance = new GCloudVoiceEngine();
        }
        return instance;
    }

    // Starts afresh: the store folder comes from the context, pending reports and a running recording are dropped.
    public synchronized int init(Context context, Activity activity) {
        if (context == null) {
            return ERR_PARAM;
        }
        store = new File(context.getFilesDir(), "gvoice");
        reports.clear();
        recordingPath = null;
        ready = false;
        return SUCC;
    }

    public synchronized int SetAppInfo(String gameID, String openID, String openKey) {
        if (isEmpty(gameID) || isEmpty(openID) || isEmpty(openKey)) {
            return ERR_PARAM;
        }
        this.gameID = gameID;
        return SUCC;
    }

    public synchronized int Init() {
        if (store == null || gameID == null) {
            return ERR_NOT_INIT;
        }
        if (!store.isDirectory() && !store.mkdirs()) {
            return ERR_IO;
        }
        ready = true;
        return SUCC;
    }

    // The key only matters to the real server; here it just needs an initialised engine.
    public synchronized int ApplyMessageKey(int msTimeout) {
        if (!ready) {
            return ERR_NOT_INIT;
        }
        return msTimeout > 0 ? SUCC : ERR_PARAM;
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
        return SUCC;
    }

    // Only messages (recorded files) are offered here, whatever the mode.
    public int SetMode(int mode) {
        return mode < 0 ? ERR_PARAM : SUCC;
    }

    // Hands the queued reports to the notify interface; reports wait while no one listens.
    public int Poll() {
        IGCloudVoiceNotify target = notify;
        if (target == null) {
            return SUCC;
        }
        List<Report> due;
        synchronized (this) {
            due = new ArrayList<Report>(reports);
            reports.clear();
        }
        for (Report r : due) {
            switch (r.kind) {
                case MIC_READY:
                    target.OnMicReady();
                    break;
                case RECORD_FAILED:
                    target.OnRecordingError(r.code);
                    break;
                case UPLOADED:
                    target.OnUploadFile(r.code, r.path, r.fileID);
                    break;
                case DOWNLOADED:
                    target.OnDownloadFile(r.code, r.path, r.fileID);
                    break;
                case PLAYED:
                    target.OnPlayRecordedFile(r.code, r.path);
                    break;
                default:
                    break;
            }
        }
        return SUCC;
    }

    // No microphone: the recording file holds its start time (and its stop time once stopped).
    public synchronized int StartRecording(String path) {
        if (isEmpty(path)) {
            return ERR_PARAM;
        }
        if (recordingPath != null) {
            return ERR_STATE;
        }
        try {
            writeLine(new File(path), "gvoice-recording start=" + System.currentTimeMillis(), false);
        } catch (IOException e) {
            return ERR_IO;
        }
        recordingPath = path;
        reports.add(new Report(MIC_READY, SUCC, path, null));
        return SUCC;
    }

    public synchronized int StopRecording() {
        if (recordingPath == null) {
            return ERR_STATE;
        }
        File file = new File(recordingPath);
        recordingPath = null;
        try {
            if (!file.isFile()) {
                throw new IOException("recording file gone");
            }
            writeLine(file, "stop=" + System.currentTimeMillis(), true);
        } catch (IOException e) {
            reports.add(new Report(RECORD_FAILED, RECORDING_ERROR, file.getPath(), null));
        }
        return SUCC;
    }

    public synchronized int UploadRecordedFile(String path, int msTimeout) {
        if (!ready) {
            return ERR_NOT_INIT;
        }
        if (isEmpty(path) || msTimeout <= 0) {
            return ERR_PARAM;
        }
        File file = new File(path);
        if (!file.isFile()) {
            reports.add(new Report(UPLOADED, UPLOAD_ERROR, path, ""));
            return SUCC;
        }
        String fileID = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.copy(file.toPath(), new File(store, fileID).toPath());
        } catch (IOException e) {
            reports.add(new Report(UPLOADED, UPLOAD_ERROR, path, ""));
            return SUCC;
        }
        reports.add(new Report(UPLOADED, UPLOAD_DONE, path, fileID));
        return SUCC;
    }

    public synchronized int DownloadRecordedFile(String fileID, String path, int msTimeout) {
        if (!ready) {
            return ERR_NOT_INIT;
        }
        if (isEmpty(path) || msTimeout <= 0) {
            return ERR_PARAM;
        }
        // An id is a plain name in the store; anything else is unknown.
        File stored = isEmpty(fileID) || fileID.contains("/") || fileID.startsWith(".")
                ? null : new File(store, fileID);
        if (stored == null || !stored.isFile()) {
            reports.add(new Report(DOWNLOADED, DOWNLOAD_ERROR, path, fileID));
            return SUCC;
        }
        try {
            File target = new File(path);
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            Files.copy(stored.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            reports.add(new Report(DOWNLOADED, DOWNLOAD_ERROR, path, fileID));
            return SUCC;
        }
        reports.add(new Report(DOWNLOADED, DOWNLOAD_DONE, path, fileID));
        return SUCC;
    }

    // Nothing to hear: playing ends at once, reported on the next Poll().
    public synchronized int PlayRecordedFile(String path) {
        if (isEmpty(path) || !new File(path).isFile()) {
            return ERR_FILE_MISSING;
        }
        reports.add(new Report(PLAYED, PLAY_DONE, path, null));
        return SUCC;
    }

    public synchronized int StopPlayFile() {
        Iterator<Report> it = reports.iterator();
        while (it.hasNext()) {
            if (it.next().kind == PLAYED) {
                it.remove();
            }
        }
        return SUCC;
    }

    // No microphone: always silence.
    public int GetMicLevel() {
        return 0;
    }

    private static void writeLine(File file, String line, boolean append) throws IOException {
        Writer w = new FileWriter(file, append);
        try {
            w.write(line + "\n");
        } finally {
            w.close();
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
