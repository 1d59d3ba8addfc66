// Stand-in for the device that hosts the app: Robolectric. It starts the server stand-in on the
// counters file given with -Dcontatori, sets an ANDROID_ID as a device has, starts the activity
// that the manifest names as MAIN/LAUNCHER through its lifecycle to resumed, runs the main looper
// until the download has been shown, and prints what the screen holds.
package autore;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;

import ixtavio.postibibliotecacafoscari.R;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        File contatori = new File(System.getProperty("contatori", "stubs/server/contatori.txt"));
        ServerAutore server = new ServerAutore(contatori, Files.createTempDirectory("autore").toFile()).avvia();
        try {
            System.out.println(schermo(avviaLauncher().get()));
        } finally {
            server.ferma();
        }
    }

    /** Avvia l'activity MAIN/LAUNCHER del manifest fino a resumed e attende il primo download. */
    public static ActivityController<? extends Activity> avviaLauncher() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, whereas a device reports its own. InfoActivityTest and
        // MainActivityTest expect this exact value in uploaded log names and in reported errors.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        Intent launcher = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> classe =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classe, launcher).setup();
        attendiDownload();
        return controller;
    }

    /** Esegue il main looper finché la progress dialog del download è aperta (15 s al massimo). */
    public static void attendiDownload() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        Dialog attesa = ShadowDialog.getLatestDialog();
        attendi(() -> attesa instanceof ProgressDialog && attesa.isShowing());
    }

    /** Esegue il main looper ogni 20 ms finché la condizione vale (15 s al massimo). */
    public static void attendi(BooleanSupplier finche) throws InterruptedException {
        long fine = System.currentTimeMillis() + 15000;
        while (finche.getAsBoolean() && System.currentTimeMillis() < fine) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Una riga per scheda (nome, testo, colore della barra) e la dialog aperta, se ce n'è una. */
    public static String schermo(Activity activity) {
        StringBuilder s = new StringBuilder();
        ViewGroup container = activity.findViewById(R.id.container_biblioteche);
        for (int i = 0; i < container.getChildCount(); i++) {
            View scheda = container.getChildAt(i);
            int colore = ((RoundCornerProgressBar) scheda.findViewById(R.id.barra_occupazione)).getProgressColor();
            s.append(((TextView) scheda.findViewById(R.id.nome_biblioteca)).getText()).append(" | ")
                    .append(((TextView) scheda.findViewById(R.id.dati_occupazione)).getText()).append(" | ")
                    .append(colore == ContextCompat.getColor(activity, R.color.verde) ? "verde"
                            : colore == ContextCompat.getColor(activity, R.color.giallo) ? "giallo"
                            : colore == ContextCompat.getColor(activity, R.color.rosso) ? "rosso"
                            : String.format("#%08X", colore)).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof MaterialDialog && dialog.isShowing()) {
            MaterialDialog md = (MaterialDialog) dialog;
            s.append("Dialog: ").append(md.getTitleView().getText()).append(" - ").append(md.getContentView().getText()).append('\n');
        }
        return s.toString();
    }
}
