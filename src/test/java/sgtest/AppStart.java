package sgtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the app's launcher activity, follows it to the game's activity, grants the
 * permissions asked for, and prints what the game receives.
 */
public abstract class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        System.out.println("package " + RuntimeEnvironment.getApplication().getPackageName() + ", "
                + RuntimeEnvironment.getApplication().getClass().getName());
        Activity main = Host.launch(true);
        assertTrue(main.getClass().getName().endsWith(".MainUnityPlayerActivity"));
        assertTrue(((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertEquals("Game.SdkFuncCallBack {\"loginWndLogout\":true}", Host.received().get(0));
        assertEquals("Game.InitFinishCallBack", Host.received().get(1));
        ShadowLog.stream = null;
    }
}
