/*
 * Polls a remote endpoint for per-library occupancy data and shows each library as a row with its
 * name, a count line and a colored progress bar. onCreate builds a Handler and a Runnable that
 * reposts itself every five minutes. onResume starts that chain, onPause and onDestroy remove it,
 * and a menu item restarts it at once. Each run starts a FetchJsonPosti task: it shows a progress
 * dialog, does a blocking GET on a background thread, reports failures to a second endpoint, and
 * hands the parsed object, or null, to datiScaricati on the main thread. datiScaricati gives rows
 * sequential view ids, so later refreshes update the same rows in place.
 */
package ixtavio.postibibliotecacafoscari;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.hypertrack.hyperlog.HyperLog;

import ixtavio.postibibliotecacafoscari.oggetti.Biblioteca;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared by onCreate, onResume, onPause, onDestroy and the menu handler; all of them must post
     * or remove the same runnableCode instance for the polling chain to stop and restart
     * correctly.
     */
    private Handler handler = null;
    private Runnable runnableCode = null;

    private LinearLayout container = null;

    /**
     * onCreate sets this to false before any onResume can run, so the check in onResume posts the
     * runnable on every resume.
     */
    private boolean primaVolta = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before any other HyperLog call in this activity; the logger writes the device log
        // that InfoActivity later uploads.
        HyperLog.initialize(this); // Inizializza il logger interno
        HyperLog.setLogLevel(Log.VERBOSE);
        HyperLog.d("MainActivity", "onCreate");

        container = findViewById(R.id.container_biblioteche);

        // Created without an explicit Looper, so it binds to the looper of the thread running
        // onCreate, the main thread. contattaAPI therefore runs there, which is where
        // AsyncTask.execute and the ProgressDialog must be used.
        handler = new Handler();

        runnableCode = new Runnable() {
            @Override
            public void run() {
                HyperLog.i("MainActivity", "Eseguo download dei dati...");
                contattaAPI();
                // 300000 ms is 5 × 60 × 1000. Reposting from inside run() keeps the chain going
                // until removeCallbacks cancels the pending post.
                handler.postDelayed(this, 300000); // 5 minuti di intervallo tra un controllo e l'altro
            }
        };
        primaVolta = false;
        // Actionbar title
        setTitle("");
    }

    /**
     * Creates a new task on every call because an AsyncTask instance can execute only once.
     * Network and parsing errors are handled inside the task and never reach this catch; only
     * failures while building or starting the task do.
     */
    private void contattaAPI(){
        try
        {
            new FetchJsonPosti().execute();
        }
        catch (Exception e)
        {
            HyperLog.e("contattaAPI", e.toString());
            new MaterialDialog.Builder(this)
                    .title(R.string.titolo_errore_avvio_runnable)
                    .content(R.string.testo_errore_avvio_runnable)
                    .neutralText(R.string.ok)
                    .icon(getDrawable(R.drawable.ic_errore))
                    .neutralColorRes(R.color.colorPrimary)
                    .titleColorRes(R.color.colorPrimary)
                    .contentColor(getColor(R.color.colorPrimaryDark))
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Gestione del download periodico all'API
        if(primaVolta == false || (handler != null && runnableCode != null)){
            // Posts without delay, so each return to the foreground, for example back from
            // InfoActivity, downloads at once and then every five minutes.
            handler.post(runnableCode);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the chain so the Handler does not run the runnable against a destroyed activity.
        handler.removeCallbacks(runnableCode);
    }

    // Quando entro nell'activity info blocco il run del runnable
    @Override
    protected void onPause() {
        super.onPause();
        // Removes only the pending post. A task already running still finishes, which is why
        // onPostExecute checks isDestroyed.
        if(handler != null && runnableCode != null){

            handler.removeCallbacks(runnableCode);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so the menu event is always treated as handled here.
        int id = item.getItemId();

        if(id == R.id.action_about){
            startActivity(new Intent(this, InfoActivity.class));
        }

        if (id == R.id.action_force_update) {
            // Restarts the periodic chain with a run after 1 ms, which downloads at once; the
            // pending run is removed first so the chain is not doubled.
            handler.removeCallbacks(runnableCode);
            handler.postDelayed(runnableCode, 1);
        }

        return true;
    }

    /**
     * Converte i DP nei pixel
     * @param dp
     * @return int pixel
     */
    private static int convertDpToPixel(float dp) {
        // Scales by densityDpi / 160. For example, 8 dp on a 480 dpi screen gives 8 × 3 = 24 px.
        // It reads the system Resources, not the activity's, so it needs no Context and can be
        // static.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    @Nullable
    public View getCurrentFocus() {
        return super.getCurrentFocus();
    }

    /**
     * An inner, non-static class, so it can call the activity's datiScaricati, isDestroyed and
     * getContentResolver. Each instance owns its own dialog.
     */
    private class FetchJsonPosti extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Built when the task is constructed in contattaAPI, on the main thread, with the activity
         * as its context.
         */
        private ProgressDialog dialog = new ProgressDialog(MainActivity.this);

        /**
         * Mostra la progress dialog di attesa download
         */
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Caricamento dati...");
            this.dialog.show();
        }

        /**
         * Effettua il download dei dati sulle librerie dinamicamente e li passa a datiScaricati tramite la funzione onPostExecute
         * @param voids
         * @return JSONObject
         */
        @Override
        protected JSONObject doInBackground(Void... voids) {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://www.sito-autore.example/api/univeAPI.php?id=2")
                    .get()
                    .build();

            JSONObject result = null;
            // The try-with-resources closes the response in every path. A non-2xx status is thrown
            // into the outer catch, so any failure leaves result null after logging and reporting.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                try{
                    HyperLog.i("contattaAPI", "Dati ricevuti con successo dal server!");
                    // Reads the whole body as a string. A body that is not a JSON object throws
                    // here, and the error text includes the exception class name.
                    result = new JSONObject(response.body().string());
                }
                catch (Exception e){
                    String errore = "Errore " + e.getMessage() + " " + e.getClass().getCanonicalName() + " su lettura risposta dal server.";
                    HyperLog.e("contattaAPI", errore);
                    // Runs synchronously on this same background thread, so the error report
                    // delays onPostExecute until its request ends.
                    sendMailErrore(errore);
                }
            } catch (IOException e) {
                HyperLog.e("contattaAPI", e.getMessage());
                sendMailErrore(e.getMessage());
            }
            return result;
        }

        /**
         * Chiama la funzione datiScaricati passandogli i dati ricevuti
         * @param json JSONObject
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // Returns before touching the dialog or the views when the activity was destroyed
            // during the download; the dialog is then left undismissed.
            if (isDestroyed()) { // L'activity è stata chiusa durante il download
                return;
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Null is passed through on purpose; datiScaricati shows it as the generic data error
            // dialog.
            datiScaricati(json);
        }

        /**
         * Recupera il nome dell'app in maniera dinamica dalle informazioni dell'applicazione
         *
         * @param context
         * @return String nome app
         */
        private String getApplicationName(Context context) {
            // labelRes is 0 when the label is a literal rather than a string resource; then
            // nonLocalizedLabel holds the text.
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        }

        /**
         * Richiede al server di inviare una mail con l'errore che è stato rilevato
         *
         * @param mssg Messaggio da inviare
         */
        private void sendMailErrore(String mssg){

            // Runs only from doInBackground, so the blocking execute stays off the main thread.
            // The outcome is only logged and never shown to the user. It expects a JSON reply with
            // "status" and "message" fields.
            OkHttpClient client = new OkHttpClient();

            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); // Prende l'androidID

            FormBody formBody = new FormBody.Builder()
                    .add("nomeapp", getApplicationName(MainActivity.this))
                    .add("androidId", androidId)
                    .add("errore", mssg)
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.sito-autore.example/api/sendMailErrore.php")
                    .post(formBody)
                    .build();

            try (Response response = client.newCall(request).execute()) {

                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                try{
                    JSONObject returned = new JSONObject(response.body().string());

                    String status = returned.getString("status");
                    String message = returned.getString("message");

                    if(status.equals("success")){

                        HyperLog.i("sendMailErrore", "Log inviati con successo al server!");

                    }
                    else{

                        HyperLog.e("sendMailErrore", "Errore: " + message);

                    }
                }
                catch (Exception e){

                    HyperLog.e("sendMailErrore", "Errore " + e.getMessage() + " "
                            + e.getClass().getCanonicalName() + " su lettura risposta dal server.");

                }
            } catch (IOException e) {

                HyperLog.e("sendMailErrore", e.getMessage());

            }

        }
    }

    /**
     * Riceve il parametro restituito dall'asynctask delle chiamate in rete (vedi FetchJsonPosti)
     * @param jsonObject
     */
    public void datiScaricati(JSONObject jsonObject){

        // Covers every failure in doInBackground: a non-2xx status, an I/O error or a body that is
        // not JSON.
        if(jsonObject == null){ // Ho avuto un problema nella comunicazione con il server
            new MaterialDialog.Builder(this)
                    .title(R.string.titolo_errore_dati)
                    .content(R.string.testo_errore_dati)
                    .neutralText(R.string.ok)
                    .icon(getDrawable(R.drawable.ic_errore))
                    .neutralColorRes(R.color.colorPrimary)
                    .titleColorRes(R.color.colorPrimary)
                    .contentColor(getColor(R.color.colorPrimaryDark))
                    .show();
        }
        else{
            try{
                // Rows appear in the order in which this iterator returns the keys.
                Iterator<String> postiIterator = jsonObject.keys();
                // Increases only for library entries, so the nth library in each pass gets view id
                // n-1. That lets the lookup below find the row made for the same position in the
                // previous refresh.
                int idVista = 0;
                while(postiIterator.hasNext()){
                    final String key = postiIterator.next();
                    // The server's error text is shown in a dialog, but the loop goes on, so
                    // libraries sent in the same reply are still drawn.
                    if(key.equals("errore")){ // Ho ricevuto un errore
                        new MaterialDialog.Builder(this)
                                .title(R.string.titolo_errore_dati)
                                .content(jsonObject.getString("errore"))
                                .neutralText(R.string.ok)
                                .icon(getDrawable(R.drawable.ic_errore))
                                .neutralColorRes(R.color.colorPrimary)
                                .titleColorRes(R.color.colorPrimary)
                                .contentColor(getColor(R.color.colorPrimaryDark))
                                .show();
                        continue;
                    }

                    // Considero solo le voci che contengono i dati di una biblioteca
                    if(!(jsonObject.get(key) instanceof JSONObject)){
                        continue;
                    }

                    // Prelevo i dati sulle occuazioni della libreria dal json
                    JSONObject occupazioneBiblioteca = (JSONObject) jsonObject.get(key);

                    // Creo un nuovo oggetto biblioteca per popolare il layout
                    Biblioteca nuovaBiblioteca = new Biblioteca();
                    nuovaBiblioteca.setId(postiIterator.hashCode());
                    nuovaBiblioteca.setNome(key);

                    // Prendo i dati della libreria corrente
                    int persone = occupazioneBiblioteca.getInt("persone");
                    // If "persone" or "max" is missing, getInt throws into the catch below and the
                    // loop stops there; rows already updated keep their new values.
                    int max = occupazioneBiblioteca.getInt("max");
                    // Calcolo della percentuale per l'eventuale riempimento della progress bar
                    int perc = (int) Math.ceil(persone * 100.0 / max);

                    View view = null;

                    // Popolo il layout
                    if(container.findViewById(idVista) != null){ // Se la vista esiste già la riciclo
                        view = container.findViewById(idVista);
                    }
                    else{
                        // Inflated with no parent, so the XML layout params are not applied; they
                        // are set by hand below before addView.
                        view = getLayoutInflater().inflate( R.layout.layout_biblioteca, null, false);
                        view.setId(idVista);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        int custom_padding_in_dp = 8;
                        int horizontalMarginInPx = convertDpToPixel( custom_padding_in_dp);
                        int verticalMarginInPx = convertDpToPixel( custom_padding_in_dp);
                        // The 8 dp margin applies to the left, top and right; the bottom is 0, so
                        // the gaps between rows come from each row's top margin.
                        params.setMargins(horizontalMarginInPx, verticalMarginInPx, horizontalMarginInPx, 0);
                        view.setLayoutParams(params);
                        container.addView(view);
                    }

                    // Referenzio la vista corrente per poter fare il settext alle textview
                    TextView nome_luogo = view.findViewById(R.id.nome_biblioteca);
                    TextView testo = view.findViewById(R.id.dati_occupazione);

                    // Set dele textview
                    nome_luogo.setText(nuovaBiblioteca.getNome());
                    testo.setText("Posti occupati: " + perc + "% (" + persone + "/" + max + ")");

                    idVista++;

                    // Popolamento della progressbar con %
                    RoundCornerProgressBar  simpleProgressBar =
                            view.findViewById(R.id.barra_occupazione);

                    // Assegnazione dinamica colore barra in base a riempimento
                    if(perc >= 0 && perc < 75) // La libreria è poco occupata
                    {
                        simpleProgressBar.setProgressColor(ContextCompat.getColor(this, R.color.verde));
                    }
                    else if(perc >= 75 && perc < 95) // La libreria è semipiena
                    {
                        simpleProgressBar.setProgressColor(ContextCompat.getColor(this, R.color.giallo));
                    }
                    else if(perc >= 95) // La libreria è pienissima
                    {
                        simpleProgressBar.setProgressColor(ContextCompat.getColor(this, R.color.rosso));
                    }

                    simpleProgressBar.setProgressBackgroundColor(Color.parseColor("#808080"));
                    // With max fixed at 100, perc maps straight onto the bar; values above 100 are
                    // passed on unchanged.
                    simpleProgressBar.setMax(100);
                    simpleProgressBar.setProgress(perc);
                }
            }
            catch (Exception e){
                // Any exception ends the whole pass. Entries handled before it stay updated, and
                // the dialog shows the exception message.
                HyperLog.e("MainActivity", "Errore su datiScaricati: " + e.toString());
                new MaterialDialog.Builder(this)
                        .title(R.string.titolo_errore_lettura_dati)
                        .content(getString(R.string.testo_errore_lettura_dati) + ": " + e.getMessage())
                        .neutralText(R.string.ok)
                        .icon(getDrawable(R.drawable.ic_errore))
                        .neutralColorRes(R.color.colorPrimary)
                        .titleColorRes(R.color.colorPrimary)
                        .contentColor(getColor(R.color.colorPrimaryDark))
                        .show();
            }
        }

    }


}
