/*
 * STAND-IN: answers AndroidGo's native methods (the engine's side of the functor bridge) under
 * Robolectric by handing them to the Engine stand-in.
 */
package standin;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidGo.class)
public class ShadowAndroidGo {

    @Implementation
    protected static void RegisterFunctor(String name) {
        Engine.registered(name);
    }

    @Implementation
    protected static void CallIgo(String name, Object result, Object[] args) {
        Engine.record("callIgo", name, args);
    }

    @Implementation
    protected static void CallUI(String name, Object result, Object[] args) {
        Engine.record("callUI", name, args);
    }
}
