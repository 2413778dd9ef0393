/*
 * Handles the OK button of the URL dialog. With a network connection and text matching the web URL
 * pattern, it starts a background fetch and conversion of that torrent.
 */
package torrent.magnet.torrentmagnetconverter;

import android.content.DialogInterface;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

class UrlOkListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final EditText input;

    UrlOkListener(MainActivity activity,EditText input)
    {
        this.activity=activity;
        this.input=input;
    }

    @Override public void onClick(DialogInterface dialogInterface,int i)
    {
        if (!activity.isNetworkAvailable())
        {
            Toast.makeText(activity.getApplicationContext(),"Internet connection not available",Toast.LENGTH_SHORT).show();
        }
        else
        {
            String url=input.getText().toString();
            // Text that fails this check is dropped without any message, and the dialog still
            // closes.
            if(url!=null && url.length()>0 && Patterns.WEB_URL.matcher(url).matches())
            {
                new UrlFetchTask(this,url).execute();
            }
        }
    }
}
