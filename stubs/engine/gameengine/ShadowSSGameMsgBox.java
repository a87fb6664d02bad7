// Stand-in for the game engine's native side: answers SSGameMsgBox's native callbacks.
package gameengine;

import kr.co.sysavan.SSGameMsgBox;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameMsgBox.class)
public class ShadowSSGameMsgBox {
    /**
     * Runs instead of the native callback and passes its arguments to EngineCallbacks.record.
     */
    @Implementation
    protected static void onSSGameMsgBoxResult(int seqId, int idx) {
        EngineCallbacks.record("onSSGameMsgBoxResult", seqId, idx);
    }

    @Implementation
    protected static void onSSGameMsgInputBoxResult(int seqId, int idx, String input) {
        EngineCallbacks.record("onSSGameMsgInputBoxResult", seqId, idx, input);
    }
}
