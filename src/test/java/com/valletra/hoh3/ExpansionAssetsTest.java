/*
 * Writes the zip built by AlawarDownloadTest as the expansion file, starts the game screen, and
 * asks the assets manager handed to HgeHelper for entries. The stored entry must give an open
 * descriptor, with an offset and length that address its raw bytes in the file. The deflated entry
 * and a missing name give null.
 */
package com.valletra.hoh3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;

import com.valletra.hge.HgeHelper;
import com.valletra.hge.IAssetsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class ExpansionAssetsTest {
    private ActivityController<MainCocosActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through its full lifecycle, so whatever it opened is released
            // before the next test.
            controller.pause().stop().destroy();
        }
        ShadowAppConfig.entry = null;
    }

    // HgeHelper.getAssetInfo reads Android's own FileDescriptor field, which the JVM under
    // Robolectric lacks, so the test asks the assets manager that MainCocosActivity gave HgeHelper.
    private static AssetFileDescriptor info(String path) {
        IAssetsManager manager = ReflectionHelpers.getStaticField(HgeHelper.class, "sHgeAssetsManager");
        return manager.getAssetFileDescriptor(path);
    }

    @Test
    public void engineGetsDescriptorOffsetAndLengthOfStoredEntry() throws Exception {
        // Marks the resources as downloadable without a source, which is enough for the game
        // screen to read the expansion file.
        ShadowAppConfig.entry = "{\"name\":\"t\",\"gameResourcesDownloadable\":true}";
        byte[] zip = AlawarDownloadTest.zip();
        File obb = AlawarDownloadTest.file(AlawarDownloadTest.NAME);
        AlawarDownloadTest.write(obb, zip, zip.length);
        controller = Robolectric.buildActivity(MainCocosActivity.class).setup();

        AssetFileDescriptor afd = info("a.bin");
        assertTrue(afd.getFileDescriptor().valid());
        // The offset must be past the 30-byte fixed local file header of the zip format.
        assertTrue(afd.getStartOffset() > 30);
        assertEquals(AlawarDownloadTest.DATA.length, afd.getLength());
        byte[] read = new byte[(int) afd.getLength()];
        RandomAccessFile raf = new RandomAccessFile(obb, "r");
        raf.seek(afd.getStartOffset());
        raf.readFully(read);
        raf.close();
        // Reading length bytes at the offset gives back DATA, so the descriptor points at the
        // stored bytes themselves.
        assertArrayEquals(AlawarDownloadTest.DATA, read);

        // The deflated entry gives null, just like a missing one.
        assertNull(info("b.txt"));
        assertNull(info("missing.png"));
    }
}
