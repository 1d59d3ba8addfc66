package ixtavio.postibibliotecacafoscari;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hypertrack.hyperlog.HyperLog;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * InfoActivity è l'activity comune di informazione sull'app, si occupa appunto di visualizzare le info riguardanti l'app
 *
 * Permette di inviare un file di log per eventuali problemi riscontrati nell'utilizzo dell'app ad un server remoto
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info); // imposta il layout
        setTitle("Informazioni");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView nome_app = findViewById(R.id.nome_app); // setta nel TextView relativo il nome dell'app dinamicamente
        nome_app.setText(getApplicationName(this));

        TextView app_version = findViewById(R.id.versione_app); // setta nel TextView relativo la versione dell'app dinamicamente
        app_version.setText(getVersioneApp(this));
    }

    /**
     * Apre il sito web dell'autore dell'app
     * @param v View
     */
    public void apriSito(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.sito-autore.example"));
        startActivity(i);
    }

    /**
     * Recupera il nome dell'app in maniera dinamica dalle informazioni dell'applicazione
     * @param context
     * @return String
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // text is read from nonLocalizedLabel instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Recupera la versione corrente dell'app in maniera dinamica solo utilizzando il package name
     * @param c
     * @return String
     */
    private String getVersioneApp(Context c){
        try {
            // Uses this activity's own package name, so the lookup should always find it; if it
            // fails the version field is simply left empty.
            return c.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) { }
        return "";
    }

    /**
     * Richiama la funzione fileUpload che permette l'upload dei file tramite protocollo http
     * @param v View
     */
    public void inviaLog(View v){
        // The whole HyperLog device log is written to a file first, and that file is what gets
        // sent.
        fileUpload(HyperLog.getDeviceLogsInFile(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen and returns to the one below it on the back stack instead of starting
        // a new parent activity.
        finish();
        return true;
    }

    /**
     * Mostra un Toast di errore o di successo
     * @param context
     * @param msg String
     * @param duration
     * @param tipo int
     */
    public static void backgroundThreadShortToast(final Context context, final String msg,
                                                  final int duration, final int tipo) {
        // OkHttp runs its callbacks off the main thread, and a Toast can only be shown from the
        // main looper, so the call is posted there. A null context or message is dropped without
        // any toast. tipo 0 shows a success toast and any other value shows an error toast.
        if (context != null && msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (tipo==0)
                        Toasty.success(context, msg, duration, true).show();
                    else
                        Toasty.error(context, msg, duration, true).show();
                }
            });
        }
    }

    /**
     * Effettua l'upload del file di log tramite rete
     *
     * In particolare effettua l'invio mediante protocollo http in una richiesta multipart,
     * chiamando l'endpoint /scaricaLog.php
     *
     * @param fileToUpload File
     */
    private void fileUpload(File fileToUpload) {
        Toasty.info(this, "Operazione in corso...", Toast.LENGTH_LONG, true).show();
        OkHttpClient client = new OkHttpClient();

        // The ANDROID_ID is sent as a field and also put in front of the file name, so logs from
        // different devices end up with different names on the server.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); // Prende l'androidID per separare i vari file di log

        HyperLog.i("fileUpload", "androidId letto: " + androidId);

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("fileLog", androidId + "_" + fileToUpload.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"),
                                fileToUpload))
                .addFormDataPart("androidId", androidId)
                .build();

        Request request = new Request.Builder()
                .url("https://www.sito-autore.example/api/scaricaLog.php")
                .post(requestBody)
                .build();

        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so all UI
        // feedback goes through backgroundThreadShortToast.
        client.newCall(request).enqueue(new Callback() { // Asincrono

            @Override
            public void onFailure(Call call, final IOException e) {
                HyperLog.e("fileUpload", "Errore su upload dei log al server: " + e.getMessage() + " " + e.getClass().getCanonicalName());

                backgroundThreadShortToast(InfoActivity.this, "Impossibile inviare i log al server!", Toast.LENGTH_LONG, 1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked, so any body is parsed. Only a JSON object with
                // both "status" and "message" gets past getString.
                String responseBody = response.body().string();

                HyperLog.i("fileUpload", "Risposta del server: " + responseBody);
                try{
                    JSONObject returned = new JSONObject(responseBody);
                    final String status = returned.getString("status"); // "success" in caso di esito positivo
                    final String message = returned.getString("message");

                    if(status.equals("success")){
                        backgroundThreadShortToast(InfoActivity.this, "Log inviati con successo al server!", Toast.LENGTH_SHORT, 0);
                    }
                    else{
                        backgroundThreadShortToast(InfoActivity.this, "Errore: " + message, Toast.LENGTH_LONG, 1);
                    }
                }
                catch (Exception e){
                    HyperLog.e("fileUpload", "Errore " + e.getMessage() + " " + e.getClass().getCanonicalName() + " su lettura risposta dal server.");
                    backgroundThreadShortToast(InfoActivity.this, "Impossibile inviare i log al server!", Toast.LENGTH_LONG, 1);
                }
            }


        });
    }

}
