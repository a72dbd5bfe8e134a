package com.evnoto.mobile;

import static com.evnoto.mobile.Steps.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() throws Exception {
        Phone.install();
    }

    @Test
    public void offlineLaunchShowsTheDialogThenReconnect() throws Exception {
        offline();
        Splash splash = (Splash) Phone.launch();

        assertEquals("Network Not Connected", title());
        assertEquals(View.GONE, splash.findViewById(R.id.bReconnect).getVisibility());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bReconnect).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.bLoginRegister).getVisibility());
    }
}
