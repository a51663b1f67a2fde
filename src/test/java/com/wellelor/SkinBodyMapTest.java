package com.wellelor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The body map in the skin app: DermtechBodyMapTest's submission test, run in the skin variant
 * (the dashboard's own start of a submission is the DermTech app's).
 */
@RunWith(RobolectricTestRunner.class)
public class SkinBodyMapTest {

    private final DermtechBodyMapTest test = new DermtechBodyMapTest();

    @Before
    public void startServer() throws Exception {
        test.startServer();
    }

    @After
    public void stopServer() throws Exception {
        test.stopServer();
    }

    @Test
    public void aSubmissionOpensTheBodyMapWithItsTaskAndGoesOnToThePhotosWithTheSpot() {
        test.aSubmissionOpensTheBodyMapWithItsTaskAndGoesOnToThePhotosWithTheSpot();
    }
}
