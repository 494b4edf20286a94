/*
 * Drives a billing Manager under Robolectric, through the Main activity's SKU buttons and through
 * its static entry points, and checks each outcome by the log lines written under the Manager's
 * log tag or the "UnityPlayer" tag. Each static call or button starts a Manager activity instead
 * of working inline, so a test triggers the action and then calls runManager, which takes the
 * started intent, builds Manager from it and runs the main looper so posted billing callbacks
 * fire. Manager keeps its state in static fields, so tearDown disposes it and clears its purchase
 * by reflection before the next test.
 */
package com.Welvedor.GoogleInappBilling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.android.trivialdrivesample.util.PaidIabHelper;
import com.pushok.test.R;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Stays null in tests that build a plain Activity, which is why tearDown checks it.
     */
    private ActivityController<Main> main;

    @Before
    public void setUp() {
        // Logs are still recorded for getLogsForTag; this only echoes them to the console.
        ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() throws Exception {
        // Walks Main through the rest of its lifecycle so it does not outlive the test.
        if (main != null) main.pause().stop().destroy();
        Manager.dispose();
        // Cleared by reflection so a purchase left by one test cannot be consumed in the next.
        setStatic("mPurchase", null);
    }

    /**
     * getDeclaredField finds only fields declared on Manager itself, and set(null, ...) works only
     * on a static field; on an instance field it throws NullPointerException.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = Manager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so listeners that the billing helper posts
        // only run here and not at the call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        // Keeps only the message text, in logging order; a tag never logged gives an empty list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    private Main openMain() {
        // setup() takes Main through create, start, resume and visible, so its onCreate work has
        // run.
        main = Robolectric.buildActivity(Main.class).setup();
        idle();
        return main.get();
    }

    /** Runs the Manager activity that the last static call started, as Android would. */
    private Manager runManager(Activity from) {
        // Removes the intent from the started queue, so calling this twice takes two successive
        // starts.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(Manager.class.getName(), started.getComponent().getClassName());
        // Built from the started intent itself, so its "action" and "item" extras reach Manager.
        Manager manager = Robolectric.buildActivity(Manager.class, started).setup().get();
        idle();
        return manager;
    }

    @Test
    public void mainShowsOneButtonPerSkuAndInitializes() {
        Main activity = openMain();
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Main.ITEMS.length, root.getChildCount());
        for (int i = 0; i < Main.ITEMS.length; i++) {
            System.out.println("button: " + ((Button) root.getChildAt(i)).getText());
            assertEquals(Main.ITEMS[i], ((Button) root.getChildAt(i)).getText().toString());
        }
        // Main initializes billing on creation; the success callback is only seen after idle().
        assertTrue(logs(Manager.TAG).contains("onInitializeSuccess()"));
        assertTrue(Manager.isInitialize());
    }

    @Test
    public void pressingASkuButtonRunsAPurchaseThatIsNotBought() {
        Main activity = openMain();
        activity.findViewById(R.id.buy__realmoto_g_oil500).performClick();
        // Peeking leaves the intent queued for runManager below.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        assertEquals("purchase", started.getStringExtra("action"));
        assertEquals("realmoto_g_oil500", started.getStringExtra("item"));
        Manager manager = runManager(activity);
        assertTrue(logs(Manager.TAG).contains("onPurchaseFail(realmoto_g_oil500)"));
        assertTrue(manager.isFinishing());
        // The failed flow left no purchase, so consuming it fails at once.
        Manager.consumePurchase();
        assertTrue(logs(Manager.TAG).contains("onConsumeFail(null)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPaidPurchaseIsConsumedRightAway() throws Exception {
        // Swapped in before Main opens, so the purchase flow records the item and posts a success.
        setStatic("mHelper", new PaidIabHelper(org.robolectric.RuntimeEnvironment.getApplication()));
        Main activity = openMain();
        activity.findViewById(R.id.buy__realmoto_g_oil100).performClick();
        runManager(activity);
        assertTrue(logs(Manager.TAG).contains("onPurchaseSuccess(realmoto_g_oil100)"));
        // The successful purchase starts a second Manager by itself, to consume the item.
        Manager consumer = runManager(activity);
        assertTrue(logs(Manager.TAG).contains("onConsumeSuccess(realmoto_g_oil100)"));
        assertTrue(consumer.isFinishing());
        // Once consumed the item is no longer owned.
        Manager.searchInventory("realmoto_g_oil100");
        runManager(activity);
        assertTrue(logs(Manager.TAG).contains("onQueryInventoryFail(realmoto_g_oil100)"));
    }

    @Test
    public void searchAndConsumeOfAnItemNotOwnedFail() {
        Main activity = openMain();
        Manager.searchInventory("realmoto_g_oil1020");
        runManager(activity);
        assertTrue(logs(Manager.TAG).contains("onQueryInventoryFail(realmoto_g_oil1020)"));
        // A different SKU from the one searched, and neither is owned.
        Manager.consume("realmoto_g_oil2080");
        Manager manager = runManager(activity);
        assertTrue(logs(Manager.TAG).contains("onConsumeFail(realmoto_g_oil2080)"));
        assertTrue(manager.isFinishing());
    }

    @Test
    public void unityEntryMirrorsEveryResultAsAMessage() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity entry points start Manager from this activity, and their results show up as log
        // lines under the "UnityPlayer" tag.
        UnityPlayer.currentActivity = unity;
        Manager.initialize("key", true, true);
        idle();
        Manager.purchase("realmoto_g_oil5500");
        runManager(unity);
        Manager.consume("realmoto_g_oil5500");
        runManager(unity);
        Manager.consumePurchase();
        // The argument-less consume with no purchase sends an empty argument, where the Manager
        // log at the top writes "null".
        assertEquals(List.of(
                "GoogleInappBillingHelper.OnInitializeSuccess()",
                "GoogleInappBillingHelper.OnPurchaseFail(realmoto_g_oil5500)",
                "GoogleInappBillingHelper.OnConsumeFail(realmoto_g_oil5500)",
                "GoogleInappBillingHelper.OnConsumeFail()"), logs("UnityPlayer"));
    }

    @Test
    public void disposeLetsANewInitializeSetUpAgain() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        Manager.initialize(context, "key", false, null, false);
        idle();
        assertTrue(Manager.isInitialize());
        // Initializing again while ready sets nothing up.
        Manager.initialize(context, "key", false, null, false);
        Manager.dispose();
        assertFalse(Manager.isInitialize());
        Manager.initialize(context, "key", false, null, true, false);
        idle();
        assertTrue(Manager.isInitialize());
        // The list holds one message though two calls reached ready, so only one of these
        // initializations sends a Unity message.
        assertEquals(List.of("GoogleInappBillingHelper.OnInitializeSuccess()"), logs("UnityPlayer"));
    }
}
