package torrent.magnet.torrentmagnetconverter;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    CancelListener(@SuppressWarnings("all") MainActivity activity)
    {
        this.activity=activity;
    }

    @Override public void onClick(@SuppressWarnings("all")DialogInterface dialogInterface,@SuppressWarnings("all") int i)
    {
        // Unlike dismiss, cancel also fires the dialog's cancel listener before closing it.
        dialogInterface.cancel();
    }
}
