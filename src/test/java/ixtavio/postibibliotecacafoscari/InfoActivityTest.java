/*
 * Drives the info screen under Robolectric. Each test opens InfoActivity, either directly or
 * through the about item of the launcher activity's menu, then presses a button found by its label
 * text and checks what follows. Opening the site is checked through the next started intent.
 * Sending logs is checked through the toast, which first reads "Operazione in corso..." and is
 * then replaced by the outcome. The log tests start ServerAutore on a temp folder and stop it in
 * finally, so the server is stopped even when an assertion fails.
 */
package ixtavio.postibibliotecacafoscari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import autore.Avvio;
import autore.ServerAutore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /** Preme il bottone con quel testo. */
    private static void premi(Activity activity, int testo) {
        ArrayList<View> bottoni = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(bottoni, activity.getString(testo), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match, so it throws IndexOutOfBoundsException when no view carries the
        // label. findViewsWithText matches any view whose text contains the label, ignoring case,
        // so the first such view in traversal order is the one pressed.
        bottoni.get(0).performClick();
    }

    /** Preme il bottone con quel testo e attende il toast che segue "Operazione in corso...". */
    private static String premiEAttendiToast(Activity activity, int testo) throws Exception {
        premi(activity, testo);
        // The progress toast must already be showing right after the click. attendi then runs the
        // main looper until that toast is replaced, giving up after 15 s; in that case the
        // progress text itself is returned and the caller's assertEquals fails.
        assertEquals("Operazione in corso...", ShadowToast.getTextOfLatestToast());
        Avvio.attendi(() -> "Operazione in corso...".equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    private static Activity apriInfo(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The menu click only records the intent; building InfoActivity from it is what creates
        // the screen, so it receives the same intent the launcher would start it with.
        return Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void apriSitoAvviaIlBrowser() throws Exception {
        Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        premi(info, R.string.apri_sito);
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.sito-autore.example", intent.getDataString());
    }

    @Test
    public void inviaLogCaricaIlLogDellApp() throws Exception {
        File cartella = Files.createTempDirectory("autore").toFile();
        // One valid counters line gives the launcher's first download data to show before the log
        // is sent.
        Files.write(new File(cartella, "contatori.txt").toPath(), "Economia;1;10\n".getBytes("UTF-8"));
        ServerAutore server = new ServerAutore(new File(cartella, "contatori.txt"), cartella).avvia();
        try {
            Activity info = apriInfo(Avvio.avviaLauncher().get());
            assertEquals("Log inviati con successo al server!", premiEAttendiToast(info, R.string.invia_log));
            // The uploaded name is expected to start with the ANDROID_ID that avviaLauncher sets,
            // followed by device_logs_, the prefix of the file the HyperLog stub writes.
            // ServerAutore keeps each upload under the name it was sent with.
            File[] caricati = cartella.listFiles((d, nome) -> nome.startsWith("a1b2c3d4e5f60789_device_logs_"));
            assertEquals(1, caricati.length);
            String log = new String(Files.readAllBytes(caricati[0].toPath()), "UTF-8");
            assertTrue(log, log.contains("I/MainActivity: Eseguo download dei dati..."));
        } finally {
            server.ferma();
        }
    }

    @Test
    public void inviaLogSenzaServer() throws Exception {
        // No server is started, so the upload cannot reach it and the error toast is expected.
        Activity info = apriInfo(Avvio.avviaLauncher().get());
        assertEquals("Impossibile inviare i log al server!", premiEAttendiToast(info, R.string.invia_log));
    }

    @Test
    public void inviaLogVuotoRifiutatoDalServer() throws Exception {
        File cartella = Files.createTempDirectory("autore").toFile();
        ServerAutore server = new ServerAutore(new File(cartella, "contatori.txt"), cartella).avvia();
        try {
            // Sets an ANDROID_ID by hand because avviaLauncher, which normally sets one, is not
            // used here.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
            // Built directly, without the launcher, so the test expects an empty log to be sent.
            // ServerAutore refuses empty content with "Nessun file di log ricevuto", which the
            // toast shows after "Errore: ".
            Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
            assertEquals("Errore: Nessun file di log ricevuto", premiEAttendiToast(info, R.string.invia_log));
        } finally {
            server.ferma();
        }
    }
}
