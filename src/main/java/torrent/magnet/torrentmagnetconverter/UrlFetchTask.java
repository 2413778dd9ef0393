package torrent.magnet.torrentmagnetconverter;

import android.os.AsyncTask;
import android.view.View;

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
        try
        {
            InputStream inputStream=new URL(url).openStream();
            return "magnet:?xt=urn:btih:"+parent.activity.convert(inputStream);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Any failure, bad URL or missing info key, yields null. The dialog then closes and
        // nothing is shown.
        return null;
    }

    @Override protected void onPostExecute(String s)
    {
        parent.activity.hideDF();
        if(s!=null)
        {
            parent.activity.resultLayout.setVisibility(View.VISIBLE);
            parent.activity.textViewResult.setText(s);
        }
    }
}
