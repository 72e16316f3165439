// Engine stand-in (the C++ engine is not in this repo): test scope only.
package com.galreto.engine.standin;

import com.galreto.GameHost;
import com.galreto.lt3.f2p.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric as the Android host launches MainActivity with the launcher intent
 * through create, start and resume, lets the main looper run past billing setup, then destroys
 * it. The app's log and the engine's calls go to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameStart.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> game = GameHost.launch();
        GameHost.idle(2000);
        game.pause().stop().destroy();
        System.out.println("Engine calls during the start:");
        for (EngineCalls.Call call : EngineCalls.all()) System.out.println("  " + call);
    }
}
