/*
 * Closes the dialog it serves as the negative button for, cancelling the URL entry without any
 * other effect.
 */
package torrent.magnet.torrentmagnetconverter;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    CancelListener(MainActivity activity)
    {
        this.activity=activity;
    }

    @Override public void onClick(DialogInterface dialogInterface,int i)
    {
        dialogInterface.cancel();
    }
}
