/*
 * Checks which activity the entry activity starts for each config through ShadowAppConfig.entry,
 * and that it finishes itself; tearDown clears the config for other tests.
 */
package com.valletra.hoh3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class EntryPointActivityTest {

    @After
    public void tearDown() {
        ShadowAppConfig.entry = null;
    }

    /**
     * A null target is used only where create is expected to throw before the target is read.
     */
    private static void routes(String entry, Class<?> target) {
        ShadowAppConfig.entry = entry;
        EntryPointActivity a = Robolectric.buildActivity(EntryPointActivity.class).create().get();
        assertEquals(target.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void shippedConfigStartsGameAndFinishes() {
        // A null entry means the shipped config.
        routes(null, MainCocosActivity.class);
    }

    @Test
    public void downloadableRoutesBySource() {
        String d = "{name:x,gameResourcesDownloadable:true";
        routes(d + ",gameResourcesDownloadSource:alawar}", ExpansionDownloadActivity.class);
        routes(d + ",gameResourcesDownloadSource:google_play}", ExpansionDownloadActivity.class);
        // An unknown source and a missing source both throw an error mentioning the download
        // source.
        for (String e : new String[] {d + ",gameResourcesDownloadSource:ftp}", d + "}"}) {
            try {
                routes(e, null);
                fail(e);
            } catch (RuntimeException ex) {
                assertTrue(ex.toString(), ex.getMessage().contains("download source"));
            }
        }
    }
}
