/*
 * Calls HgeHelper's dialog methods by reflection on a running MainCocosActivity and checks the
 * dialogs Robolectric records. ShadowHgeHelper replaces the native result call and records the
 * decoded text through ShadowHgeJniBridge. The OK button's result can therefore be checked without
 * native code.
 */
package com.valletra.hge;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.valletra.hoh3.MainCocosActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineDialogsTest.ShadowHgeHelper.class)
public class EngineDialogsTest {
    private static final Class<?>[] EDIT = {String.class, String.class, int.class, int.class, int.class, int.class};

    @Implements(HgeHelper.class)
    public static class ShadowHgeHelper {
        @Implementation
        protected static void nativeSetEditTextDialogResult(byte[] bytes) throws Exception {
            ShadowHgeJniBridge.add("text", new String(bytes, "UTF-8"));
        }
    }

    @Before
    public void setUp() {
        // Recorded calls are cleared so the test starts from an empty record.
        ShadowHgeJniBridge.calls.clear();
    }

    private static AlertDialog call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = HgeHelper.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(null, args);
        // Idling the main looper runs messages posted to the UI thread, so the dialog exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    @Test
    public void engineDialogsShowAndReturnTheTypedText() throws Exception {
        // setup takes the activity through create, start and resume, and its OK label is compared
        // below.
        MainCocosActivity a = Robolectric.buildActivity(MainCocosActivity.class).setup().get();
        AlertDialog d = call("showDialog", new Class<?>[] {String.class, String.class}, "Title", "Message");
        assertEquals("Title", shadowOf(d).getTitle().toString());
        assertEquals("Message", shadowOf(d).getMessage().toString());
        assertEquals(a.getString(android.R.string.ok), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // A maxLength of 0 installs no filter, so the whole content is shown.
        d = call("showEditTextDialog", EDIT, "Name", "no limit at all", 0, 0, 0, 0);
        assertEquals("no limit at all", ((EditText) shadowOf(d).getView()).getText().toString());
        d = call("showEditTextDialog", EDIT, "Name", "Kätchen und mehr", 0, 0, 0, 7);
        assertEquals("Name", shadowOf(d).getTitle().toString());
        EditText input = (EditText) shadowOf(d).getView();
        input.append("!");
        // The seven-character limit cut the initial content to "Kätchen" and also rejects the
        // appended "!".
        assertEquals("Kätchen", input.getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The text crosses as UTF-8 bytes and is decoded in the shadow, so the ä survives the
        // round trip.
        assertEquals(asList("text Kätchen"), ShadowHgeJniBridge.drain(a));
    }
}
