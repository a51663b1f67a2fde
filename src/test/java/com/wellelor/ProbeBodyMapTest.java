package com.wellelor;

import android.content.Intent;

import com.wellelor.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeBodyMapTest {
    @Test
    public void probe() throws Exception {
        StandInServer server = StandInServer.start(0);
        WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
        Patient p = BodyMapTest.patient(7, 1);
        BodyMapActivity a = BodyMapTest.open(BodyMapTest.bodyMap(BodyMapActivity.ADD));
        System.out.println("TEXTS " + AppRunner.visibleTexts(a.getWindow().getDecorView()));
        a.findViewById(R.id.spotTypeGeneral).performClick();
        BodyMapTest.tap(a, BodyMapTest.screen(BodyMapTest.front(true), 0.08f, 1.30f, 0.1f));
        System.out.println("TEXTS " + AppRunner.visibleTexts(a.getWindow().getDecorView()));
        shadowOf(a).clickMenuItem(R.id.action_next);
        AppRunner.settle(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("NEXT " + next + " " + (next == null ? null : next.getExtras()));
        for (Wound w : WoundDatabaseHandler.getInstance(a).getMoleList(p))
            System.out.println("SPOT " + w.getSsid() + " " + w.getUuid() + " type " + w.getType() + " site " + w.getBody_site() + " / " + w.getBody_site_main() + " x " + w.getX() + " y " + w.getY());
        for (NotSyncedObject o : SyncDatabaseHandler.getInstance(a).getNotSyncedListFromDB())
            System.out.println("QUEUE " + o.getSsid() + " " + o.getUrl() + " " + o.getJson());
        System.out.println("CRASHES " + AppRunner.crashes);
        server.stop();
    }
}
