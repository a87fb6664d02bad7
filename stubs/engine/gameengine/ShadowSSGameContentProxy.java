// Stand-in for the game engine's native side: answers SSGameContentProxy's native callback.
package gameengine;

import kr.co.sysavan.SSGameContentProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSGameContentProxy.class)
public class ShadowSSGameContentProxy {
    @Implementation
    protected void onSSGameContentProxyDownloadState(String url, long receivedSize, long fileSize, int state) {
        EngineCallbacks.record("onSSGameContentProxyDownloadState", url, receivedSize, fileSize, state);
    }
}
