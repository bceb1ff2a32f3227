/*
 * Receives the voice engine's callbacks and turns each into a Message handled on the Handler's
 * thread. The result code goes in arg1, the current callback in obj, and any file ID in a Bundle
 * under "fileId". Callers set callback and operation from their own threads, and both are volatile
 * so those writes are seen across threads.
 */
package com.draneren.qkds.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.gcloud.voice.IGCloudVoiceNotify;

/*
 * 语音引擎回调 -> AppActivity.MessageHandler 消息
 * 1009 麦克风就绪, 1006 录音错误, 1003 上传完成, 1004 下载完成, 1005 播放结束
 */
public class VoiceController implements IGCloudVoiceNotify {
    public static final int MSG_UPLOAD = 1003;
    public static final int MSG_DOWNLOAD = 1004;
    public static final int MSG_PLAY = 1005;
    public static final int MSG_RECORD_ERROR = 1006;
    public static final int MSG_MIC_READY = 1009;

    /**
     * Every message is built and handled on this Handler's thread.
     */
    private final Handler handler;

    // -1 空闲, 0 录音中, 1 上传中, 2 下载中, 3 播放中
    public volatile int operation = -1;
    // 当前操作的脚本回调
    public volatile String callback;

    // context 暂不需要，保留与调用方一致的构造参数
    public VoiceController(Context context, Handler handler) {
        this.handler = handler;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    @Override
    public void OnMicReady() {
        deliver(MSG_MIC_READY, 0, null, true);
    }

    @Override
    public void OnRecordingError(int code) {
        // Recording errors carry only the code, with no callback in obj.
        deliver(MSG_RECORD_ERROR, code, null, false);
    }

    @Override
    public void OnUploadFile(int code, String filePath, String fileID) {
        // Upload and download pass on the file ID; the local file path is dropped.
        deliver(MSG_UPLOAD, code, fileID, true);
    }

    @Override
    public void OnDownloadFile(int code, String filePath, String fileID) {
        deliver(MSG_DOWNLOAD, code, fileID, true);
    }

    @Override
    public void OnPlayRecordedFile(int code, String filePath) {
        // A finished playback reports only its code and the callback.
        deliver(MSG_PLAY, code, null, true);
    }

    // 回调来自 Poll 线程；在 Handler 线程里再取 callback，这样调用方在发起操作后才设置的 callback 也能拿到
    private void deliver(final int what, final int code, final String fileId, final boolean withCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(what);
                msg.arg1 = code;
                if (withCallback) {
                    // The callback is read here at run time, not when deliver was called, so it is
                    // whatever value was set last.
                    msg.obj = callback;
                }
                if (fileId != null) {
                    Bundle data = new Bundle();
                    data.putString("fileId", fileId);
                    msg.setData(data);
                }
                // dispatchMessage runs handleMessage right here on the Handler's thread instead of
                // putting the message on the queue a second time.
                handler.dispatchMessage(msg);
            }
        });
    }
}
