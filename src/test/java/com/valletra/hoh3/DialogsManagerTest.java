/*
 * Tests DialogsManager's static jni_ entry points, calling them from a worker thread as the engine
 * does. The click callback is shadowed so that button presses become "click id button" strings in
 * ShadowHgeJniBridge's list. jni() runs one operation on a thread while idling the main looper, so
 * work posted to the UI thread can finish, and returns what the call threw. The tests cover
 * creating, adding buttons, showing, clicking, cancelling and deleting dialogs, and the errors for
 * bad or reused ids.
 */
package com.valletra.hoh3;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.valletra.hge.ShadowHgeJniBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogsManagerTest.ShadowDialogsManager.class)
public class DialogsManagerTest {
    private MainCocosActivity activity;

    /**
     * Replaces the native click callback with a recorder, so no engine is needed.
     */
    @Implements(DialogsManager.class)
    public static class ShadowDialogsManager {
        @Implementation
        protected void onButtonClicked(int dialogId, int buttonId) {
            ShadowHgeJniBridge.add("click", dialogId, buttonId);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainCocosActivity.class).setup().get();
        // Drops the calls made while the activity started.
        ShadowHgeJniBridge.calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // jni_<op> off the main thread, as the engine calls it; returns what it threw. "0".."2": add that button.
    private static Exception jni(final String op, final int id) throws Exception {
        final Exception[] error = new Exception[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    if (op.equals("create")) {
                        DialogsManager.jni_createAlertDialog(id, "Title", "Message");
                    } else if (op.equals("show")) {
                        DialogsManager.jni_showDialog(id);
                    } else if (op.equals("delete")) {
                        DialogsManager.jni_deleteDialog(id);
                    } else {
                        DialogsManager.jni_setupButton(id, Integer.parseInt(op), "B" + op);
                    }
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        };
        t.start();
        // The looper is idled while the thread runs; a call waiting on the main thread would
        // otherwise never return.
        while (t.isAlive()) {
            idle();
            Thread.sleep(20);
        }
        return error[0];
    }

    private static void fails(String op, int id) throws Exception {
        Exception e = jni(op, id);
        // A failed call must throw, with a message ending in "id: " and the id.
        assertTrue(op + " " + id + ": " + e, e != null && e.getMessage().endsWith("id: " + id));
    }

    private static AlertDialog show(int id) throws Exception {
        assertNull(jni("show", id));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void dialogByIdShowsReportsClicksAndIsDeleted() throws Exception {
        for (String op : new String[] {"create", "0", "1", "2"}) {
            assertNull(jni(op, 7));
        }
        AlertDialog d = show(7);
        assertEquals("Title", shadowOf(d).getTitle().toString());
        assertEquals("Message", shadowOf(d).getMessage().toString());
        // Buttons 0, 1 and 2 map to the negative, positive and neutral buttons, in that order.
        int[] which = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < 3; i++) {
            assertEquals("B" + i, d.getButton(which[i]).getText().toString());
            d.getButton(which[i]).performClick();
            idle();
        }
        // Clicks are checked through a drain of the activity's GL thread.
        assertEquals(asList("click 7 0", "click 7 1", "click 7 2"), ShadowHgeJniBridge.drain(activity));
        show(7);
        assertNull(jni("delete", 7));
        assertFalse(d.isShowing());
        // After delete the id is unknown, so showing it fails.
        fails("show", 7);
    }

    @Test
    public void idsAreCheckedAndCancelReportsOnlyANeutralButton() throws Exception {
        assertNull(jni("create", 1));
        // Creating an id that already exists fails.
        fails("create", 1);
        assertNull(jni("2", 1));
        // Cancelling dialog 1, which has only button 2, reports "click 1 2"; the id stays taken,
        // and button setup on it and on the unknown id 9 fails.
        show(1).cancel();
        idle();
        fails("create", 1);
        fails("0", 1);
        fails("0", 9);
        fails("show", 9);
        for (String op : new String[] {"create", "0", "1"}) {
            assertNull(jni(op, 2));
        }
        // Dialog 2 has no button 2, so cancelling it reports nothing, and the only click recorded
        // is from dialog 1.
        show(2).cancel();
        idle();
        assertEquals(asList("click 1 2"), ShadowHgeJniBridge.drain(activity));
        assertNull(jni("create", 3));
        // Button id 5 is accepted at setup, and the range error comes only when the dialog is
        // shown.
        assertNull(jni("5", 3));
        Exception e = jni("show", 3);
        assertEquals("buttonId is out of range: 5", e.getMessage());
    }
}
