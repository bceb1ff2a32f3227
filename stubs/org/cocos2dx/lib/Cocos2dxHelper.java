// Stand-in for the cocos2d-x engine's helper: the game would receive each result on its own thread;
// here every {callback, result} pair is kept, in order, for the start and the tests to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxHelper {
    public static final List<String[]> postResults = Collections.synchronizedList(new ArrayList<String[]>());

    public static void SetPostResult(String callback, String result) {
        postResults.add(new String[]{callback, result});
    }
}
