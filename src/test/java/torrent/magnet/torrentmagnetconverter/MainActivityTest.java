package torrent.magnet.torrentmagnetconverter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    ActivityController<MainActivity> controller;

    MainActivity start()
    {
        Intent launch=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("torrent.magnet.torrentmagnetconverter");
        assertEquals(MainActivity.class.getName(),launch.getComponent().getClassName());
        controller=Robolectric.buildActivity(MainActivity.class,launch).setup();
        return controller.get();
    }

    @Test public void startsWithBothButtonsAndTheResultHidden()
    {
        MainActivity a=start();
        assertEquals(View.VISIBLE,a.btnPickFromFile.getVisibility());
        assertEquals(View.VISIBLE,a.butPickFromWeb.getVisibility());
        assertEquals(View.INVISIBLE,a.resultLayout.getVisibility());
    }
}
