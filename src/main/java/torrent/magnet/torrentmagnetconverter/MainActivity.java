/*
 * Turns a .torrent file, picked from storage or fetched from a URL, into a magnet link by hashing
 * the bencoded info dictionary with SHA-1. The link can then be copied, shared or opened in an
 * installed app. Each conversion runs on a background task bracketed by showDF and hideDF. The
 * static current and busy fields let a task that ends after the screen was recreated report to the
 * screen now on show. They also let onCreate close a progress dialog restored after the work
 * ended. The link text is saved in the instance state and shown again on recreation.
 */
package torrent.magnet.torrentmagnetconverter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    Button btnPickFromFile,btnPickFromWeb;
    /**
     * Stays invisible until a conversion succeeds or a saved link is restored in onCreate.
     */
    ViewGroup resultLayout;
    ImageView imShare,imCopy,imDownload;
    TextView textViewResult;
    // The screen on show. A conversion that outlives a rotation reports to this one, not the old.
    static MainActivity current;
    // True while a conversion runs, so a progress dialog restored after it ended can be closed.
    static boolean busy;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        current=this;
        setContentView(R.layout.activity_main);
        resultLayout=findViewById(R.id.resultLayout);
        imCopy=findViewById(R.id.imCopy);
        imShare=findViewById(R.id.imShare);
        imDownload=findViewById(R.id.imDownload);
        btnPickFromFile=findViewById(R.id.btnPickTorrentFileFromSD);
        btnPickFromWeb=findViewById(R.id.btnPickTorrentFileFromWeb);
        textViewResult=findViewById(R.id.textViewResult);

        // Each action reads the link from the text view at click time, so it acts on whatever the
        // last conversion or restore put there.
        imCopy.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                copyToClpbrd(textViewResult.getText().toString());
            }
        });

        imShare.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view)
            {
                shareTxt(textViewResult.getText().toString());
            }
        });

        imDownload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                selectTClient(textViewResult.getText().toString());
            }
        });

        // The old result is hidden before a new pick, so a failed conversion leaves no stale link
        // on show.
        btnPickFromFile.setOnClickListener(v-> {resultLayout.setVisibility(View.INVISIBLE); openFile();});
        // OK hands the typed text to UrlOkListener, which checks the network and URL before
        // fetching; Cancel only closes the dialog.
        btnPickFromWeb.setOnClickListener(v-> {resultLayout.setVisibility(View.INVISIBLE); AlertDialog.Builder builder=new AlertDialog.Builder(this);final EditText input = new EditText(this); input.setHint(".torrent url here");input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);builder.setView(input);builder.setPositiveButton("OK", new UrlOkListener(this,input));builder.setNegativeButton("Cancel", new CancelListener(this));builder.show();});
        // A saved link, but not an empty string, makes the result layout visible again after
        // recreation.
        if(savedInstanceState!=null)
        {
            String s=savedInstanceState.getString("magnet");
            if(s!=null && !s.isEmpty())
            {
                resultLayout.setVisibility(View.VISIBLE);
                textViewResult.setText(s);
            }
        }
        // With no conversion running, a progress dialog the fragment manager restored from saved
        // state is closed here; while busy it stays until the task calls hideDF.
        if(!busy) hideDF();
    }

    /**
     * Clearing only when current still points here keeps a newer screen's reference if that one
     * has already taken over.
     */
    @Override protected void onDestroy() {super.onDestroy();if(current==this)current=null;}

    final void showDF()
    {
        // Set before the dialog is shown, so a screen recreated mid-conversion keeps the dialog
        // open in onCreate.
        busy=true;
        ProgressDF.getInstance().show(getSupportFragmentManager(),"df1");
    }

    final void hideDF()
    {
        busy=false;
        Fragment f=getSupportFragmentManager().findFragmentByTag("df1");
        // Allowing state loss lets a conversion end while the screen is stopped. Should the saved
        // state still hold the dialog, onCreate closes it, as busy is false by then.
        if(f!=null) ((DialogFragment) f).dismissAllowingStateLoss();
    }

    private String generateMagnetLinkFromHash(String hash)
    {
        // The hash from convert is 40 upper-case hex digits, appended straight after the btih
        // prefix.
        return "magnet:?xt=urn:btih:"+hash;
    }

    @Override protected void onActivityResult(int reqCode,int resCode,Intent data)
    {
        super.onActivityResult(reqCode,resCode,data);
        // Request code 5 matches the one openFile passes; a cancelled pick returns another result
        // code and nothing happens.
        if(reqCode==5 && resCode==RESULT_OK)
        {
            Uri u=data.getData();
            if(u!=null)
            {
                showDF();
                new AsyncTask<Void,Void,String>()
                {
                    @Override protected String doInBackground(Void... voids)
                    {
                        // The try-with-resources closes the stream on every path, including when
                        // convert throws before it closes it itself.
                        try(InputStream inputStream=getContentResolver().openInputStream(u))
                        {
                            return generateMagnetLinkFromHash(convert(inputStream));
                        }
                        catch(Exception e)
                        {
                            // On any failure null is returned, so the dialog closes, the result
                            // stays hidden and a message tells of it.
                            e.printStackTrace();
                        }

                        return null;
                    }
                    @Override protected void onPostExecute(String s)
                    {
                        // The result goes to current, not the enclosing screen, which may have
                        // been destroyed; busy is cleared even with no screen, so the next
                        // onCreate closes a restored dialog.
                        MainActivity a=current;busy=false;if(a==null) return;
                        a.hideDF();if(s!=null) {a.resultLayout.setVisibility(View.VISIBLE);a.textViewResult.setText(s);}
                        else Toast.makeText(a.getApplicationContext(),"File not valid",Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
            else
                Toast.makeText(getApplicationContext(),"File not valid",Toast.LENGTH_LONG).show();
        }
    }

    // SHA-1 of the info dictionary's bencoded bytes, which follow the "4:info" key, is the info hash
    final String convert(InputStream inputStream) throws NoSuchAlgorithmException,IOException{
        // Bytes are appended as chars one at a time until the text ends with the "4:info" key;
        // reaching the end of the stream first throws.
        MessageDigest sha1=MessageDigest.getInstance("SHA-1"); StringBuilder builder=new StringBuilder();
        while(!builder.toString().endsWith("4:info")){int c=inputStream.read(); if(c<0)throw new IOException("info dictionary not found"); builder.append((char)c);}
        // The rest of the stream, from the first byte of the info value on, is buffered in memory.
        ByteArrayOutputStream os=new ByteArrayOutputStream(); int i; while((i=inputStream.read())>-1)os.write(i);
        // The info value ends where its nesting depth is back to zero, so keys after it are left
        // out. Strings are skipped by their length, as their bytes may look like d, l, i or e.
        byte[] bytes=os.toByteArray(); int end=0,depth=0;
        // Example: for d6:lengthi5e4:name1:ae, d raises depth to 1, the strings and i5e are
        // skipped whole, and the final e brings depth to 0 with end at 22. A value that is not a
        // dictionary or list is consumed once by the do-while. Truncated or malformed data throws
        // an index or number exception, which the callers catch.
        do{if(bytes[end]=='d'||bytes[end]=='l'){depth++;end++;} else if(bytes[end]=='e'){depth--;end++;} else if(bytes[end]=='i'){while(bytes[end]!='e')end++;end++;}
        else{int colon=end;while(bytes[colon]!=':')colon++; int length=Integer.parseInt(new String(bytes,end,colon-end,StandardCharsets.US_ASCII)); if(length<0)throw new IOException("negative string length"); end=colon+1+length;}}while(depth>0);
        // Only the first end bytes are hashed, so keys after info and the outer dictionary's
        // closing e are excluded.
        sha1.update(bytes,0,end); if(inputStream!=null)inputStream.close(); builder=new StringBuilder();
        // Masking with 0xff gives each byte two upper-case hex digits, for example -1 becomes 255
        // and then FF, so 20 digest bytes become 40 characters. Each is also printed to standard
        // output.
        for(byte b:sha1.digest()){builder.append(String.format("%02X",b&0xff)); System.out.printf("%02X",b&0xff);}
        System.out.println();return builder.toString();
    }

    /**
     * The result comes back through onActivityResult under request code 5.
     */
    private void openFile(){Intent intent=new Intent(Intent.ACTION_GET_CONTENT);intent.setType("application/x-bittorrent");startActivityForResult(Intent.createChooser(intent,"Choose a torrent file"),5);}

    /**
     * An empty text is saved too; onCreate ignores it, so the result layout stays hidden.
     */
    @Override protected void onSaveInstanceState(Bundle state) {state.putString("magnet",textViewResult.getText().toString());super.onSaveInstanceState(state);}

    public void shareTxt(String text){Intent share=new Intent(Intent.ACTION_SEND);share.setType("text/plain");share.putExtra(Intent.EXTRA_TEXT,text);startActivity(Intent.createChooser(share,"Share"));}

    public void copyToClpbrd(String text){ClipboardManager clipboard=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);ClipData clip=ClipData.newPlainText("t",text);clipboard.setPrimaryClip(clip);Toast.makeText(this,"Magnet link copied to clipboard",Toast.LENGTH_SHORT).show();}

    /**
     * Returns true when a chooser of apps able to open the magnet link was started, false after
     * telling the user that no such app exists.
     */
    public boolean selectTClient(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent,PackageManager.MATCH_DEFAULT_ONLY);

        List<Intent> targetedShareIntents = new ArrayList<>();
        if(list.size()>0)
        {
            for(ResolveInfo resInfo:list)
            {
                String packageName=resInfo.activityInfo.packageName;
                // A clone per app lets each copy be pinned to one package without changing
                // browserIntent.
                Intent intent=(Intent)browserIntent.clone();
                intent.setPackage(packageName);
                targetedShareIntents.add(intent);
            }
        }
        if(targetedShareIntents.size()>0)
        {
            // Then show a chooser built on the first intent
            Intent chooserIntent=Intent.createChooser(targetedShareIntents.get(0),"Choose torrent downloader app");
            // With a single app only that intent is in the chooser; otherwise the rest are added
            // as extra initial choices.
            if(targetedShareIntents.size()>1)
            {
                // Remove the "launch" Intent
                targetedShareIntents.remove(0);
                // Add the rest of the Intents to the chooser
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[0]));
            }
            startActivity(chooserIntent);
            return true;
        }
        Toast.makeText(this,"You have to get a torrent client app to download torrent",Toast.LENGTH_SHORT).show();
        return false;
    }

    final boolean isNetworkAvailable()
    {
        ConnectivityManager manager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=manager.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return networkInfo!=null && networkInfo.isConnectedOrConnecting();
    }
}
