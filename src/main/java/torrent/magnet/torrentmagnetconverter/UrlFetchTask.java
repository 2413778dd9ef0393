package torrent.magnet.torrentmagnetconverter;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a .torrent from a URL off the main thread and shows its magnet link in the activity.
 */
class UrlFetchTask extends AsyncTask<Void,Void,String>
{
    final UrlOkListener parent;
    final String url;

    UrlFetchTask(UrlOkListener parent,String url)
    {
        this.parent=parent;
        this.url=url;
    }

    @Override protected void onPreExecute()
    {
        parent.activity.showDF();
    }

    @Override protected String doInBackground(Void... voids)
    {
        try(InputStream inputStream=new URL(url).openStream())
        {
            return "magnet:?xt=urn:btih:"+parent.activity.convert(inputStream);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Any failure, bad URL or missing info key, yields null. The dialog then closes and a
        // message tells of it.
        return null;
    }

    @Override protected void onPostExecute(String s)
    {
        // The screen on show now gets the result, as the one that started the task may be gone.
        MainActivity activity=MainActivity.current;
        MainActivity.busy=false;
        if(activity==null) return;
        activity.hideDF();
        if(s!=null)
        {
            activity.resultLayout.setVisibility(View.VISIBLE);
            activity.textViewResult.setText(s);
        }
        else
            Toast.makeText(activity.getApplicationContext(),"No torrent could be read from this URL",Toast.LENGTH_LONG).show();
    }
}
