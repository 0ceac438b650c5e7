/*
 * Turns the piano key views into sound triggers. A touch on a key maps its view id to an mp3 path
 * under the assets audio folder, inside the folder of the current sound set. It then plays that
 * file with a fresh MediaPlayer and shows the note name, which a timer blanks three seconds later.
 * The sound set name is held both in the currentS field and in a preference read through Utility,
 * and ChangeSuono steps through the folder names listed at startup. The background choice is also
 * stored as a preference and applied in onCreate, which must run Init before any touch, while
 * onResume binds the text views that playback and the timer write to.
 */
package com.jalvivo.kidspiano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

public class Main extends Activity{

    /**
     * On a switch to landscape, repeats the black-key placement from onResume, so the row is
     * placed against the white-key size measured after the new layout pass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            final View container_tasti_neri = findViewById(R.id.container_tasti_neri);

            // The listener removes itself on its first call, so the placement runs once per
            // registration, after measuring, when getWidth and getHeight reflect the laid-out key.
            container_tasti_neri.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                container_tasti_neri.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                container_tasti_neri.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            View tasto_appoggio = findViewById(R.id._do_d);

                            int width  = tasto_appoggio.getWidth();
                            int height = tasto_appoggio.getHeight();


                            // Offsets the black-key row by half a white key and by 40% of a key's
                            // height; with a 100 x 300 px key the values passed are 50, 0, -50 and
                            // 120.
                            Utility.SetMargins(container_tasti_neri, width/2, 0 , -width/2, (int)(height * 0.4));


                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Play, RunNote and the note timer write to these views, so they must be bound here before
        // any key press is handled.
        text_suono_corrente = findViewById(R.id.text_suono_corrente);
        text_nota_corrente = findViewById(R.id.text_nota_corrente);

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/RADIOLAND.TTF");
        text_suono_corrente.setTypeface(type);
        text_nota_corrente.setTypeface(type);

        // Reloads the saved sound set name each time the activity returns and shows it with
        // underscores as spaces, so a_b appears as a b.
        currentS = CurrentSound(tipoP.GET, "");
        text_suono_corrente.setText(currentS.replace("_"," "));

        final View container_tasti_neri = findViewById(R.id.container_tasti_neri);

        container_tasti_neri.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            container_tasti_neri.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            container_tasti_neri.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        View tasto_appoggio = findViewById(R.id._do_d); // questo tasto è sicuramente caricato nel DOM

                        int width  = tasto_appoggio.getWidth();
                        int height = tasto_appoggio.getHeight();


                        // Same margins as in onConfigurationChanged; the two places must change
                        // together.
                        Utility.SetMargins(container_tasti_neri, width/2, 0 , -width/2, (int)(height * 0.4));


                    }
                });

    }

    /**
     * Static so SetColor can dismiss the dialog opened in onCreate; it is null when no dialog is
     * open.
     */
    private static AlertDialog alertDialogColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        Init();

        // A value of -1 is taken as no saved background, so the color dialog is shown; any other
        // value is used as a drawable id for the stage.
        int color = Utility.GetIntFromPreference("CurrentColor");

        if(color == -1) // carica
            alertDialogColor = Utility.MsgBoxColor(this);
        else                        // colore selezionato
            findViewById(R.id.stage).setBackground( Utility.GetDrawableFromResource(Main.this, color));


    }



    /**
     * Attaches handlers to each direct child of the two key rows; a key is later identified only
     * by its view id in GetPath.
     */
    private void AddHandlers()
    {

        LinearLayout padre = findViewById(R.id.container_tasti_bianchi); // tastiera bianchi

        if (padre != null) {

            int count = padre.getChildCount();

            for(int i=0; i< count; i++)
            {
                View view = padre.getChildAt(i);

                if(view == null) continue;

                // Only white keys get a click listener, so each white key press also asks Utility
                // to start an interstitial on a new background thread.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        new Thread() {
                            @Override
                            public void run() {

                                Utility.StartInterstitial(Main.this);

                            }
                        }.start();

                    }

                });


                // Sound starts on ACTION_DOWN rather than on release, so a key sounds the moment
                // it is touched; performClick then runs the click listener above.
                view.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        int action = event.getAction();

                        if (action == MotionEvent.ACTION_DOWN) {
                            String path = GetPath(v);
                            Play(path);

                            v.performClick();
                        }

                        // Returning false leaves the event to the view's own touch handling, such
                        // as its pressed state.
                        return false;
                    }
                });
            }
        }

        // Black keys get the same touch handling but no click listener, so their performClick
        // triggers no interstitial.
        padre = findViewById(R.id.container_tasti_neri); // tastiera nere

        if (padre != null) {

            int count = padre.getChildCount();

            for(int i=0; i<count; i++)
            {
                View view = padre.getChildAt(i);

                if(view == null) continue;

                view.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        int action = event.getAction();

                        if (action == MotionEvent.ACTION_DOWN) {
                            String path = GetPath(v);
                            Play(path);
                            v.performClick();
                        }

                        return false;
                    }
                });

            }

        }
    }

    /**
     * Order matters: Utility.Init precedes the preference read in onCreate, assetManager must be
     * set before any note plays, and listAssetFiles fills sNames for ChangeSuono.
     */
    private void Init()
    {
        Utility.Init(this);

        assetManager = getAssets();

        AddHandlers();

        listAssetFiles();

    }


    /**
     * Name of the current sound set and the folder under audio that note paths use; mirrored in
     * the CurrentSound preference.
     */
    private String currentS = "";

    private enum tipoP{
        SET, GET
    }

    /**
     * SET updates the field and persists the value; GET overwrites the field with the stored
     * value. Both return the field, so a GET also refreshes currentS.
     */
    private String CurrentSound(tipoP tipo, String data)
    {

        switch(tipo){

            case SET:
                currentS = data;
                Utility.SaveInPreference("CurrentSound", data);
                break;

            case GET:
                currentS = Utility.GetFromPreference("CurrentSound");
                break;
        }

        return currentS;
    }


    /**
     * Folder names under audio, in the order AssetManager.list returns them; stays null if the
     * listing throws.
     */
    private String[] sNames;
    private void listAssetFiles() {

        try {
            sNames = getAssets().list("audio");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Timer that blanks the note label; at most one is live because Play cancels the previous one
     * first.
     */
    private CountDownTimer noteTimer = null;
    private void Play(String path){
        try {

            // Without this, pressing at 0 s and again at 2 s would let the first timer blank the
            // second note's label at 3 s, after only one second.
            if (noteTimer != null) {
                noteTimer.cancel();
                noteTimer = null;
            }

            // clears the displayed note after 3 seconds
            noteTimer = new CountDownTimer(3000, 8000) {
                @Override
                public void onTick(long l) {

                }

                // Runs 3000 ms after start and blanks the label.
                @Override
                public void onFinish() {

                    text_nota_corrente.setText("");

                    cancel();
                }
            };
            noteTimer.start();

            RunNote(path, text_nota_corrente);

        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }



    private static AssetManager assetManager;
    private TextView text_suono_corrente, text_nota_corrente;
    /**
     * Ids with one leading underscore map to files starting with x, ids with two to files starting
     * with xx, and a _d suffix in the id becomes D in the file name. An id not listed returns an
     * empty path.
     */
    private String GetPath(View v){

        String path = "";

        int id=v.getId();

        // This local hides the field and is re-read from preferences on every press, so a newly
        // saved set applies to the next note.
        String currentS = CurrentSound(tipoP.GET, "");

        switch (id){

            //BIANCHI
            case R.id._do:
                path = "audio/" + currentS + "/xdo.mp3";
                break;
            case R.id._re:
                path = "audio/" + currentS + "/xre.mp3";
                break;
            case R.id._mi:
                path = "audio/" + currentS + "/xmi.mp3";
                break;
            case R.id._fa:
                path = "audio/" + currentS + "/xfa.mp3";
                break;
            case R.id._sol:
                path = "audio/" + currentS + "/xsol.mp3";
                break;
            case R.id._la:
                path = "audio/" + currentS + "/xla.mp3";
                break;
            case R.id._si:
                path = "audio/" + currentS + "/xsi.mp3";
                break;


            case R.id._do_d:
                path = "audio/" + currentS + "/xdoD.mp3";
                break;
            case R.id._re_d:
                path = "audio/" + currentS + "/xreD.mp3";
                break;

            case R.id._fa_d:
                path = "audio/" + currentS +  "/xfaD.mp3";
                break;

            case R.id._sol_d:
                path = "audio/" + currentS +  "/xsolD.mp3";
                break;

            case R.id._la_d:
            {
                path = "audio/" + currentS + "/xlaD.mp3";
                break;
            }

            //---------------------------------

            case R.id.__do:
                path = "audio/" + currentS +  "/xxdo.mp3";
                break;
            case R.id.__re:
                path = "audio/" + currentS +  "/xxre.mp3";
                break;
            case R.id.__mi:
                path = "audio/" + currentS + "/xxmi.mp3";
                break;
            case R.id.__fa:
                path = "audio/" + currentS +  "/xxfa.mp3";
                break;
            case R.id.__sol:
                path = "audio/" + currentS + "/xxsol.mp3";
                break;
            case R.id.__la:
                path = "audio/" + currentS + "/xxla.mp3";
                break;
            case R.id.__si:
                path = "audio/" + currentS +  "/xxsi.mp3";
                break;


            case R.id.__do_d:
                path = "audio/" + currentS +  "/xxdoD.mp3";
                break;
            case R.id.__re_d:
                path = "audio/" + currentS + "/xxreD.mp3";
                break;

            case R.id.__fa_d:
                path = "audio/" + currentS + "/xxfaD.mp3";
                break;

            case R.id.__sol_d:
                path = "audio/" + currentS + "/xxsolD.mp3";
                break;

            case R.id.__la_d:
                path = "audio/" + currentS +  "/xxlaD.mp3";
                break;
        }

        return path;
    }



    /**
     * Steps to the previous or next folder in sNames and clamps at both ends instead of wrapping.
     * If currentS is not in the list, indexOf gives -1, so minus lands on -2 and clamps to 0, and
     * plus lands on 0: both pick the first set.
     */
    public void ChangeSuono(View view){


        int index = Arrays.asList(sNames).indexOf(currentS);
        int count = sNames.length;

        int id = view.getId();

        switch(id){

            case  R.id.suono_meno:
                index --;
                break;

            case R.id.suono_piu:
                index ++;
                break;

        }

        if(index < 0) index = 0;

        if(index > count-1) index = count-1;


        // Persists the new choice so GetPath and onResume read it back.
        currentS = sNames[index];
        CurrentSound(tipoP.SET, currentS);


        text_suono_corrente.setText(currentS.replace("_"," "));

    }



    private void RunNote(String path, final TextView text_nota_corrente)
    {

        // The Runnable is invoked with run(), not started on a thread, so preparation happens on
        // the caller's thread before Play returns.
        new Runnable() {
            @Override
            public void run() {

                // A new player per note lets notes overlap; each releases itself when playback
                // completes or when setup throws.
                MediaPlayer mediaPlayer = new MediaPlayer();
                try
                {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(
                                new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build()
                        );
                    } else {

                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    }

                    // openFd gives a window into the packaged asset, so the start offset and
                    // length must be passed along with the descriptor.
                    AssetFileDescriptor descriptor = assetManager.openFd(path);

                    mediaPlayer.setLooping(false);
                    mediaPlayer.setDataSource(
                    descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    descriptor.close();



                    // Listeners are registered before prepare() so they are in place when
                    // preparation finishes.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();

                            // Derives the label from the file name: audio/S/xxsolD.mp3 gives
                            // xxsolD, then sold once the x's are removed and the rest lowercased,
                            // then sol#, shown as SOL#.
                            int pos = path.lastIndexOf("/");

                            String suono = path.substring(pos+1);

                            pos = suono.indexOf(".");
                            suono = suono.substring(0, pos);

                            suono = suono.replace("x", "").toLowerCase();

                            // Lowercasing turns the D suffix into a trailing d, so each of these
                            // five replacements maps one black-key name to its sharp.
                            suono = suono.replace("dod", "do#");

                            suono = suono.replace("red", "re#");
                            suono = suono.replace("fad", "fa#");
                            suono = suono.replace("sold", "sol#");
                            suono = suono.replace("lad", "la#");

                            text_nota_corrente.setText(suono.toUpperCase());

                        }
                    });

                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();

                        }
                    });

                    mediaPlayer.prepare();

            }catch (Exception ex) {
                // A failure such as a missing asset is only logged, and the player is released so
                // it does not keep its resources.
                ex.printStackTrace();
                mediaPlayer.release();
            }
            }
         }.run();

    }


    /**
     * Drawable ids are positive, so res > -1 holds only when the button id matched one of the two
     * colors; the choice is then saved and applied, after any open color dialog is dismissed.
     */
    public void SetColor(View v)
    {
        if(alertDialogColor != null) {
            alertDialogColor.dismiss(); alertDialogColor = null;
        }

        int res = -1;

        int id = v.getId();

        switch (id){

            case R.id.color_m: res = R.drawable.bg_piano_m; break;
            case R.id.color_f: res = R.drawable.bg_piano_f; break;

        }

        if(res > -1) {

            Utility.SaveIntInPreference("CurrentColor", res);

            findViewById(R.id.stage).setBackgroundResource(res);
        }


    }


}
