package com.dallevex.sylavio.resource;

import com.dallevex.sylavio.AppRunner;

import org.junit.After;
import org.junit.Before;

/**
 * Each test gets its own stand-in backend and the app started afresh.
 */
abstract class AreaTest {
    protected AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }
}
