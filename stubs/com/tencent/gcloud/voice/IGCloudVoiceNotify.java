// Stand-in for the GCloud voice SDK's notify interface: the real SDK can't be had here.
// The engine stand-in calls these from Poll() only.
package com.tencent.gcloud.voice;

public interface IGCloudVoiceNotify {
    void OnMicReady();

    void OnRecordingError(int code);

    void OnUploadFile(int code, String filePath, String fileID);

    void OnDownloadFile(int code, String filePath, String fileID);

    void OnPlayRecordedFile(int code, String filePath);
}
