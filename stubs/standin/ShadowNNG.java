/*
 * STAND-IN: answers NNG's native methods (the engine library) under Robolectric by handing them to
 * the Engine stand-in.
 */
package standin;

import com.cyvotor.igo.javaclient.NNG;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NNG.class)
public class ShadowNNG {

    @Implementation
    protected static boolean Init(String serverFolder, int[] intParams) {
        return Engine.init(serverFolder, intParams);
    }

    @Implementation
    protected static boolean StartEngine() {
        return Engine.start();
    }

    @Implementation
    protected static void StopEngine() {
        Engine.stop();
    }

    @Implementation
    protected static boolean IsIntroEnded() {
        return Engine.isIntroEnded();
    }

    @Implementation
    protected static void callFunctor(long callback) {
        Engine.callFunctor(callback);
    }

    @Implementation
    protected static void Sound_Finished(boolean bufferPlayed, int bufferId, int controlCount, int[] controlIds) {
        Engine.record("engine", "Sound_Finished", bufferPlayed, bufferId, controlCount, controlIds.clone());
    }
}
