/*
 * Drives MainActivity under Robolectric through its three inputs (a torrent file picked from
 * storage, a torrent fetched over HTTP, and actions on a shown link) and checks the visible
 * results, toasts and started intents. Each test launches through start(), which keeps the
 * ActivityController so the same instance can later be recreated, paused or stopped. Conversions
 * finish asynchronously, and awaitTask idles the main looper until the fragment tagged "df1" is
 * gone before results are asserted. TORRENT and LINK pair a bencoded file with the magnet link
 * expected from it, and the URL tests serve those bytes from a local HttpServer.
 */
package torrent.magnet.torrentmagnetconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * A bencoded dictionary with a length of 3, a name, a piece length of 16384 and a 20-byte
     * pieces string; it is the info value whose hash LINK carries.
     */
    static final String INFO="d6:lengthi3e4:name5:a.txt12:piece lengthi16384e6:pieces20:aaaaaaaaaaaaaaaaaaaae";
    /**
     * An announce key comes before info and the whole is wrapped in an outer dictionary, so the
     * expected link only matches if just the bytes of the info value are hashed.
     */
    static final byte[] TORRENT=("d8:announce14:http://t/a/ann4:info"+INFO+"e").getBytes(StandardCharsets.US_ASCII);
    // The hash is the SHA-1 of INFO's bytes alone, worked out once with sha1sum.
    static final String LINK="magnet:?xt=urn:btih:8238F6572DFB2346B81F44F374E0E2B74B2D1E81";

    /**
     * Set by start(); later steps recreate, pause, stop or save state on the activity it built.
     */
    ActivityController<MainActivity> controller;

    MainActivity start()
    {
        // Building from the package's launch intent also checks that the manifest makes
        // MainActivity the launcher; setup() then drives it through create, start and resume.
        Intent launch=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("torrent.magnet.torrentmagnetconverter");
        assertEquals(MainActivity.class.getName(),launch.getComponent().getClassName());
        controller=Robolectric.buildActivity(MainActivity.class,launch).setup();
        return controller.get();
    }

    /** Idles the main looper until the background task has ended and closed the progress dialog. */
    static void awaitTask(MainActivity a) throws InterruptedException
    {
        // Up to 1000 rounds with a 10 ms sleep gives the task about ten seconds. The tag check
        // follows idle so that anything posted to the main looper since the last round has run
        // before the dialog is looked for.
        for(int i=0;i<1000;i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if(a.getSupportFragmentManager().findFragmentByTag("df1")==null) return;
            Thread.sleep(10);
        }
        fail("the progress dialog stayed open");
    }

    /**
     * The activity's started intents are wrapped in a chooser; this asserts the wrapper and
     * returns the inner intent from EXTRA_INTENT.
     */
    static Intent chosen(Intent chooser)
    {
        assertEquals(Intent.ACTION_CHOOSER,chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static Uri file(byte[] bytes) throws Exception
    {
        // The temp file goes away when the JVM exits, and Uri.fromFile gives a file URI the
        // activity reads as if it were a picked document.
        File f=File.createTempFile("picked",".torrent");
        f.deleteOnExit();
        Files.write(f.toPath(),bytes);
        return Uri.fromFile(f);
    }

    @Test public void startsWithBothButtonsAndTheResultHidden()
    {
        MainActivity a=start();
        assertEquals(View.VISIBLE,a.btnPickFromFile.getVisibility());
        assertEquals(View.VISIBLE,a.btnPickFromWeb.getVisibility());
        assertEquals(View.INVISIBLE,a.resultLayout.getVisibility());
    }

    @Test public void pickFromStorageShowsTheMagnetLink() throws Exception
    {
        MainActivity a=start();
        a.btnPickFromFile.performClick();
        ShadowActivity.IntentForResult picker=shadowOf(a).getNextStartedActivityForResult();
        // 5 is the request code the activity gives the picker; the direct onActivityResult calls
        // below reuse it so they take the same path.
        assertEquals(5,picker.requestCode);
        Intent get=chosen(picker.intent);
        assertEquals(Intent.ACTION_GET_CONTENT,get.getAction());
        assertEquals("application/x-bittorrent",get.getType());

        // receiveResult matches the started intent, so it must be given the chooser intent, not
        // the inner GET_CONTENT one.
        shadowOf(a).receiveResult(picker.intent,Activity.RESULT_OK,new Intent().setData(file(TORRENT)));
        awaitTask(a);
        assertEquals(View.VISIBLE,a.resultLayout.getVisibility());
        assertEquals(LINK,a.textViewResult.getText().toString());

        // A key after info is left out of the hash, and a rotation while converting keeps the result.
        a.textViewResult.setText("");
        // Calling onActivityResult directly skips the picker; this file puts a url-list key after
        // info.
        a.onActivityResult(5,Activity.RESULT_OK,new Intent().setData(file(("d4:info"+INFO+"8:url-list8:http://ue").getBytes(StandardCharsets.US_ASCII))));
        // Recreating while the conversion may still be running checks that its result reaches the
        // new instance.
        a=controller.recreate().get();
        awaitTask(a);
        assertEquals(LINK,a.textViewResult.getText().toString());

        // One that ends while the screen is stopped neither crashes it nor leaves its dialog in the saved state.
        Bundle saved=new Bundle();
        a.onActivityResult(5,Activity.RESULT_OK,new Intent().setData(file(TORRENT)));
        // State is saved after stop while the task may still be running; awaitTask then lets it
        // finish against the stopped activity.
        controller.pause().stop().saveInstanceState(saved);
        awaitTask(a);
        // A new activity restored from that bundle would show a progress dialog fragment if one
        // had been saved.
        a=Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("df1"));
    }

    @Test public void pickFromStorageErrorPaths() throws Exception
    {
        MainActivity a=start();
        a.btnPickFromFile.performClick();
        Intent picker=shadowOf(a).getNextStartedActivityForResult().intent;

        // An outer dictionary with only an announce key and no info, so no link is produced and
        // the result layout stays hidden.
        byte[] noInfo="d8:announce14:http://t/a/anne".getBytes(StandardCharsets.US_ASCII);
        shadowOf(a).receiveResult(picker,Activity.RESULT_OK,new Intent().setData(file(noInfo)));
        awaitTask(a);
        assertEquals(View.INVISIBLE,a.resultLayout.getVisibility());

        // A result intent with no data Uri; the toast is checked at once, with no awaitTask.
        shadowOf(a).receiveResult(picker,Activity.RESULT_OK,new Intent());
        assertEquals("File not valid",ShadowToast.getTextOfLatestToast());
    }

    static EditText openUrlDialog(MainActivity a)
    {
        a.btnPickFromWeb.performClick();
        AlertDialog d=(AlertDialog)ShadowDialog.getLatestDialog();
        // The URL field is read as the first child of the AlertDialog's custom view container, so
        // the activity must place its EditText there.
        return (EditText)((ViewGroup)d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    static void click(int which)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks dialogs,
        // toasts or fragments.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void fetchFromUrlShowsTheMagnetLink() throws Exception
    {
        // Port 0 lets the OS pick a free port, read back below through getAddress().getPort().
        HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
        // The second fetch waits here until the test lets it go, so it ends after the rotation.
        Semaphore gate=new Semaphore(1);
        // The single permit lets the first request through; the second blocks in acquire until
        // gate.release after the rotation.
        server.createContext("/a.torrent",x-> {gate.acquireUninterruptibly();x.sendResponseHeaders(200,TORRENT.length);x.getResponseBody().write(TORRENT);x.close();});
        server.start();
        try
        {
            String url="http://127.0.0.1:"+server.getAddress().getPort()+"/a.torrent";
            MainActivity a=start();
            openUrlDialog(a).setText(url);
            click(DialogInterface.BUTTON_POSITIVE);
            awaitTask(a);
            assertEquals(View.VISIBLE,a.resultLayout.getVisibility());
            assertEquals(LINK,a.textViewResult.getText().toString());

            a.textViewResult.setText("");
            openUrlDialog(a).setText(url);
            click(DialogInterface.BUTTON_POSITIVE);
            a=controller.recreate().get();
            gate.release();
            awaitTask(a);
            assertEquals(LINK,a.textViewResult.getText().toString());
        }
        finally
        {
            // Releasing again here frees a handler still blocked if an assertion failed first, so
            // the server can stop.
            gate.release();
            server.stop(0);
        }
    }

    @Test public void fetchFromUrlErrorPaths()
    {
        MainActivity a=start();
        openUrlDialog(a);
        // An AtomicBoolean holds the flag because the lambda can only capture an effectively final
        // local.
        AtomicBoolean cancelled=new AtomicBoolean();
        ShadowDialog.getLatestDialog().setOnCancelListener(d->cancelled.set(true));
        // The negative button must both fire the cancel listener and close the dialog.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An empty URL must start no progress dialog and show no toast.
        openUrlDialog(a).setText("");
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("df1"));
        assertNull(ShadowToast.getLatestToast());

        // With no active network info the activity reports no connection before any request is
        // made.
        shadowOf((ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openUrlDialog(a).setText("http://127.0.0.1/a.torrent");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Internet connection not available",ShadowToast.getTextOfLatestToast());
    }

    @Test public void copyPutsTheLinkOnTheClipboard()
    {
        MainActivity a=start();
        a.textViewResult.setText(LINK);
        a.imCopy.performClick();
        ClipboardManager clipboard=(ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK,clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Magnet link copied to clipboard",ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareSendsTheLinkAsText()
    {
        MainActivity a=start();
        a.textViewResult.setText(LINK);
        a.imShare.performClick();
        Intent send=chosen(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND,send.getAction());
        assertEquals("text/plain",send.getType());
        assertEquals(LINK,send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void downloadOffersEachTorrentClient()
    {
        MainActivity a=start();
        a.textViewResult.setText(LINK);
        // Two resolvers for the same VIEW intent: the first client becomes the chooser's main
        // intent and the rest go to EXTRA_INITIAL_INTENTS.
        for(String p:new String[]{"first.client","second.client"})
        {
            ResolveInfo r=new ResolveInfo();
            r.activityInfo=new ActivityInfo();
            r.activityInfo.packageName=p;
            r.activityInfo.name=p+".Main";
            // The registered intent has the same action and data as the one the activity queries,
            // so both clients resolve for LINK.
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,Uri.parse(LINK)),r);
        }
        a.imDownload.performClick();
        Intent chooser=shadowOf(a).getNextStartedActivity();
        Intent first=chosen(chooser);
        assertEquals(Intent.ACTION_VIEW,first.getAction());
        assertEquals(LINK,first.getDataString());
        assertEquals("first.client",first.getPackage());
        Object[] rest=chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1,rest.length);
        assertEquals("second.client",((Intent)rest[0]).getPackage());
    }

    @Test public void downloadWithNoTorrentClientToasts()
    {
        MainActivity a=start();
        a.textViewResult.setText(LINK);
        a.imDownload.performClick();
        // With no resolver registered, no chooser is started and only the toast appears.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("You have to get a torrent client app to download torrent",ShadowToast.getTextOfLatestToast());
    }

    @Test public void recreationKeepsTheLinkShown()
    {
        // Only the text is set before recreating; afterwards the layout must also be visible, so
        // the shown link survives a configuration change.
        start().textViewResult.setText(LINK);
        MainActivity a=controller.recreate().get();
        assertEquals(View.VISIBLE,a.resultLayout.getVisibility());
        assertEquals(LINK,a.textViewResult.getText().toString());
    }
}
