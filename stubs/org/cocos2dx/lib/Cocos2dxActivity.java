// Stand-in for the cocos2d-x engine's activity: the engine is not rebuilt here. It keeps the running
// activity for getContext(), shows the view from onCreateView(), and declares the two calls the game makes.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(onCreateView());
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    // The game's asynchronous call: the answer comes back through Cocos2dxHelper.SetPostResult.
    public abstract void OnPostMessage(String action, String data, String callback);

    // The game's synchronous call.
    public abstract String OnSendMessage_OnThread(String key, String data);
}
