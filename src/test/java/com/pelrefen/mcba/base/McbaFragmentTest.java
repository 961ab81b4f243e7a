package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class McbaFragmentTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void downloadsTheSiteAndShowsItsIndex() throws Exception {
        MCBAActivity main = host.launch().get();
        host.completeDownloads();

        File www = new File(main.getExternalFilesDir(null), "www");
        assertTrue(new File(www, "index.html").exists());
        assertTrue(new File(www, "templates/default/app_config.json").exists());
        assertEquals("#1565c0", Settings.getInstance().getBase_color());
        WebView view = (WebView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + new File(www, "index.html").getAbsolutePath(), shadowOf(view).getLastLoadedUrl());
    }
}
