/*
 * Shows the loading layout as a dialog with no title bar. getInstance returns a new fragment on
 * each call, and MainActivity later finds it by its tag to dismiss it.
 */
package torrent.magnet.torrentmagnetconverter;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ProgressDF extends DialogFragment
{
    public static ProgressDF getInstance()
    {
        return new ProgressDF();
    }

    @Override public View onCreateView(LayoutInflater inflater,ViewGroup viewGroup,Bundle bundle)
    {
        View v=inflater.inflate(R.layout.loading_dialog_layout,viewGroup,false);
        // Back presses and outside touches cannot close it, so only hideDF ends it.
        setCancelable(false);
        return v;
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {Dialog dialog=super.onCreateDialog(savedInstanceState);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);return dialog;}
}
