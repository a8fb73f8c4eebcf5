package com.dallevex.sylavio.resource;

import com.dallevex.sylavio.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Each test gets its own stand-in backend and the app started afresh; the process-wide state a
 * test run before (in this class or another) left behind is cleared first.
 */
abstract class AreaTest {
    protected AppRunner app;

    @BeforeClass
    public static void clearProcessState() throws Exception {
        GameSetup.reset();
    }

    @Before
    public void setUp() throws Exception {
        GameSetup.reset();
        app = new AppRunner();
        GameSetup.touchMode();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        GameSetup.reset();
    }
}
