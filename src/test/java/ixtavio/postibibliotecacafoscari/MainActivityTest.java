/*
 * Checks the launcher activity end to end against ServerAutore. Each test gets a fresh server on a
 * temp folder, started in @Before and stopped in @After. It writes the counters file that the
 * server re-reads on every request, starts the launcher through Avvio, and compares the text that
 * Avvio.schermo builds from the cards and the open dialog. The tests cover the menu and info
 * screen, the colour bands and the reuse of cards on refresh, the five-minute refresh that stops
 * on pause, and closing the activity mid-download. They also cover three error paths: no data, an
 * unreadable server line and a library missing its max.
 */
package ixtavio.postibibliotecacafoscari;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import autore.Avvio;
import autore.ServerAutore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File contatori;
    private ServerAutore server;

    @Before
    public void avviaServer() throws Exception {
        File cartella = Files.createTempDirectory("autore").toFile();
        contatori = new File(cartella, "contatori.txt");
        server = new ServerAutore(contatori, cartella).avvia();
    }

    @After
    public void fermaServer() {
        server.ferma();
    }

    /**
     * Overwrites the whole counters file. Since the server reads it on each request, the next
     * download sees only these lines.
     */
    private void contatori(String righe) throws Exception {
        Files.write(contatori.toPath(), righe.getBytes("UTF-8"));
    }

    @Test
    public void menuEInformazioni() throws Exception {
        contatori("Economia;1;10\n");
        Activity main = Avvio.avviaLauncher().get();
        assertNotNull(((AppCompatActivity) main).getSupportActionBar());
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_about));
        assertNotNull(menu.findItem(R.id.action_force_update));

        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InfoActivity> info = Robolectric.buildActivity(InfoActivity.class, intent).setup();
        assertEquals("Posti Biblioteca Ca' Foscari", ((TextView) info.get().findViewById(R.id.nome_app)).getText().toString());
        assertEquals("1.0", ((TextView) info.get().findViewById(R.id.versione_app)).getText().toString());
        // Both must hold: onSupportNavigateUp returns true and the activity is finishing, so the
        // up arrow closes the info screen.
        assertTrue(info.get().onSupportNavigateUp());
        assertTrue(info.get().isFinishing());
    }

    @Test
    public void schedeColorateERiusate() throws Exception {
        // 74% is expected green, 75% yellow and 95% red; the second set, 10, 94 and 100, keeps the
        // same colours. So the bands change between 74 and 75 and between 94 and 95.
        contatori("Economia;74;100\nUmanistica;75;100\nScienze;95;100\n");
        Activity main = Avvio.avviaLauncher().get();
        assertEquals("Economia | Posti occupati: 74% (74/100) | verde\n"
                + "Umanistica | Posti occupati: 75% (75/100) | giallo\n"
                + "Scienze | Posti occupati: 95% (95/100) | rosso\n", Avvio.schermo(main));

        ViewGroup container = main.findViewById(R.id.container_biblioteche);
        Object primaScheda = container.getChildAt(0);
        contatori("Economia;10;100\nUmanistica;94;100\nScienze;100;100\n");
        shadowOf(main).clickMenuItem(R.id.action_force_update);
        // idleFor advances the looper clock by 1 ms, running what the forced update posted.
        // attendiDownload then runs the looper until the progress dialog closes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        Avvio.attendiDownload();
        assertEquals("Economia | Posti occupati: 10% (10/100) | verde\n"
                + "Umanistica | Posti occupati: 94% (94/100) | giallo\n"
                + "Scienze | Posti occupati: 100% (100/100) | rosso\n", Avvio.schermo(main));
        assertEquals(3, container.getChildCount());
        // The same first card object is still there and the count stays 3, so a refresh is
        // expected to update existing cards rather than rebuild them.
        assertSame(primaScheda, container.getChildAt(0));
    }

    @Test
    public void aggiornamentoOgniCinqueMinutiFinoAllaPausa() throws Exception {
        contatori("Economia;1;10\n");
        ActivityController<? extends Activity> controller = Avvio.avviaLauncher();
        shadowOf(controller.get()).clickMenuItem(R.id.action_force_update);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        Avvio.attendiDownload();
        // Each download opens one progress dialog, so this count marks how many downloads have run
        // so far.
        int download = ShadowDialog.getShownDialogs().size();
        contatori("Economia;2;10\n");
        // Five minutes later exactly one more dialog must be shown; two would mean the forced
        // update started a second timer alongside the first.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(download + 1, ShadowDialog.getShownDialogs().size()); // una sola catena periodica
        Avvio.attendiDownload();
        assertEquals("Economia | Posti occupati: 20% (2/10) | verde\n", Avvio.schermo(controller.get()));

        // After pause, five more minutes must open no dialog and leave the card at 20%, although
        // the counters now say 3 of 10.
        controller.pause();
        Dialog ultima = ShadowDialog.getLatestDialog();
        contatori("Economia;3;10\n");
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertSame(ultima, ShadowDialog.getLatestDialog());
        assertEquals("Economia | Posti occupati: 20% (2/10) | verde\n", Avvio.schermo(controller.get()));
    }

    @Test
    public void activityChiusaDuranteIlDownload() throws Exception {
        // Sets an ANDROID_ID by hand because avviaLauncher is not used. No counters are written,
        // so any request reaching the server gets a 500.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ExecutorService download = Executors.newSingleThreadExecutor();
        // The AsyncTask work runs on a real single-thread executor, so the activity can be paused,
        // stopped and destroyed while the download is still pending.
        ShadowPausedAsyncTask.overrideExecutor(download);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog attesa = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // Shutting down and awaiting lets the pending download finish; idling the looper then
        // delivers its result. The dialog check requires that no new dialog appears after destroy.
        download.shutdown();
        assertTrue(download.awaitTermination(15, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        assertSame(attesa, ShadowDialog.getLatestDialog());
    }

    @Test
    public void senzaDatiErroreInviatoPerMail() throws Exception {
        // With no counters file the server answers 500. The error dialog is expected, and the
        // error is expected to be reported through sendMailErrore.
        Activity main = Avvio.avviaLauncher().get();
        assertEquals("Dialog: Errore nei dati - " + main.getString(R.string.testo_errore_dati) + "\n", Avvio.schermo(main));
        String mail = new String(Files.readAllBytes(new File(server.getCartella(), "outbox.txt").toPath()), "UTF-8");
        // The outbox line holds the app name, the ANDROID_ID set by avviaLauncher and an error
        // text starting with "Unexpected code", separated by tabs.
        assertTrue(mail, mail.startsWith("Posti Biblioteca Ca' Foscari\ta1b2c3d4e5f60789\tUnexpected code"));
    }

    @Test
    public void rigaIlleggibileMostraErroreDelServer() throws Exception {
        // "Rotta;tanti" has two fields, so the server skips it and returns it under "errore" next
        // to the valid Economia entry. The card is still drawn, and the server's text is expected
        // in the dialog.
        contatori("Economia;1;10\nRotta;tanti\n");
        Activity main = Avvio.avviaLauncher().get();
        assertEquals("Economia | Posti occupati: 10% (1/10) | verde\n"
                + "Dialog: Errore nei dati - Riga non valida: Rotta;tanti\n", Avvio.schermo(main));
    }

    @Test
    public void bibliotecaIlleggibileErroreDiLettura() throws Exception {
        contatori("Economia;1;10\n");
        MainActivity main = (MainActivity) Avvio.avviaLauncher().get();
        // Calls the result handler directly, bypassing the server, with a library that lacks max.
        // The Economia card from the first download is expected to stay, and the dialog shows "No
        // value for max".
        main.datiScaricati(new JSONObject("{\"Chiusa\":{\"persone\":0}}"));
        assertEquals("Economia | Posti occupati: 10% (1/10) | verde\n"
                + "Dialog: Errore di lettura - Impossibile leggere i dati ricevuti: No value for max\n", Avvio.schermo(main));
    }
}
