package com.dallevex.sylavio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void appResourcesLoad() {
        assertEquals("Sylavio", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
