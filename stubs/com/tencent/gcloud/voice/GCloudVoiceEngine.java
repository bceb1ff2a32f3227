// Stand-in for the GCloud voice SDK: the game's voice server and the microphone can't be had here.
// Recordings are plain files, the "server" is a store folder under the app's files dir, reports come out of Poll().
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public class GCloudVoiceEngine {
    // Return codes of the calls.
    public static final int SUCC = 0;
    public static final int ERR_NOT_INIT = 1;
    public static final int ERR_FILE = 3;

    // Codes carried by the reports.
    public static final int RECORDING_ERROR = 7;
    public static final int UPLOAD_DONE = 11;
    public static final int UPLOAD_ERROR = 12;
    public static final int DOWNLOAD_DONE = 13;
    public static final int DOWNLOAD_ERROR = 14;
    public static final int PLAY_DONE = 21;

    private static GCloudVoiceEngine instance = null;

    // Reports wait here until Poll() hands them to the notify interface.
    private final Queue<Consumer<IGCloudVoiceNotify>> reports = new ConcurrentLinkedQueue<Consumer<IGCloudVoiceNotify>>();
    private volatile IGCloudVoiceNotify notify = null;
    private File store = null;
    private String recordingPath = null;
    private Consumer<IGCloudVoiceNotify> playing = null;

    public static synchronized GCloudVoiceEngine getInstance() {
        if (instance == null) {
            instance = new GCloudVoiceEngine();
        }
        return instance;
    }

    // The store folder for "uploaded" recordings comes from the context.
    public int init(Context context, Activity activity) {
        store = new File(context.getFilesDir(), "gvoice");
        return SUCC;
    }

    // The ids and the key only matter to the real server.
    public int SetAppInfo(String gameID, String openID, String openKey) {
        return SUCC;
    }

    public int Init() {
        return store != null && (store.isDirectory() || store.mkdirs()) ? SUCC : ERR_NOT_INIT;
    }

    public int ApplyMessageKey(int msTimeout) {
        return SUCC;
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
        return SUCC;
    }

    // Only messages (recorded files) are offered here, whatever the mode.
    public int SetMode(int mode) {
        return SUCC;
    }

    public int Poll() {
        IGCloudVoiceNotify target = notify;
        Consumer<IGCloudVoiceNotify> report;
        while (target != null && (report = reports.poll()) != null) {
            report.accept(target);
        }
        return SUCC;
    }

    // No microphone: the recording file holds the times it started and stopped.
    public synchronized int StartRecording(String path) {
        try (FileWriter w = new FileWriter(path)) {
            w.write("start=" + System.currentTimeMillis() + "\n");
        } catch (IOException e) {
            return ERR_FILE;
        }
        recordingPath = path;
        reports.add(n -> n.OnMicReady());
        return SUCC;
    }

    public synchronized int StopRecording() {
        if (recordingPath != null) {
            try (FileWriter w = new FileWriter(recordingPath, true)) {
                w.write("stop=" + System.currentTimeMillis() + "\n");
            } catch (IOException e) {
                reports.add(n -> n.OnRecordingError(RECORDING_ERROR));
            }
            recordingPath = null;
        }
        return SUCC;
    }

    public int UploadRecordedFile(String path, int msTimeout) {
        if (store == null) {
            return ERR_NOT_INIT;
        }
        String fileID = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.copy(Paths.get(path), new File(store, fileID).toPath());
            reports.add(n -> n.OnUploadFile(UPLOAD_DONE, path, fileID));
        } catch (IOException e) {
            reports.add(n -> n.OnUploadFile(UPLOAD_ERROR, path, ""));
        }
        return SUCC;
    }

    public int DownloadRecordedFile(String fileID, String path, int msTimeout) {
        if (store == null) {
            return ERR_NOT_INIT;
        }
        try {
            Files.copy(new File(store, fileID).toPath(), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
            reports.add(n -> n.OnDownloadFile(DOWNLOAD_DONE, path, fileID));
        } catch (IOException e) {
            reports.add(n -> n.OnDownloadFile(DOWNLOAD_ERROR, path, fileID));
        }
        return SUCC;
    }

    // Nothing to hear: playing ends at once, reported on the next Poll().
    public synchronized int PlayRecordedFile(String path) {
        if (!new File(path).isFile()) {
            return ERR_FILE;
        }
        playing = n -> n.OnPlayRecordedFile(PLAY_DONE, path);
        reports.add(playing);
        return SUCC;
    }

    public synchronized int StopPlayFile() {
        reports.remove(playing);
        return SUCC;
    }

    // No microphone: always silence.
    public int GetMicLevel() {
        return 0;
    }
}
