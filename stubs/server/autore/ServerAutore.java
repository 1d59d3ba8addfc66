// Stand-in for the author's server (https://www.sito-autore.example/api/...), which cannot be had
// here. It answers the app's three calls from the data it is given: a counters file re-read on
// every request (one library a line, "name;people present;seats"), and a folder where it keeps
// the uploaded logs and an outbox file for the reported errors. It listens on 127.0.0.1:443 with
// the key in autore.p12; the JVM's hosts file (hosts) points the author's name here.
package autore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerAutore {

    public static final File CHIAVE = new File("stubs/server/autore.p12");
    private static final char[] PASSWORD = "autore".toCharArray();

    private final File contatori;
    private final File cartella;
    private HttpsServer server;

    public ServerAutore(File contatori, File cartella) {
        this.contatori = contatori;
        this.cartella = cartella;
    }

    public ServerAutore avvia() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CHIAVE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/univeAPI.php", this::posti);
        server.createContext("/api/scaricaLog.php", this::scaricaLog);
        server.createContext("/api/sendMailErrore.php", this::sendMailErrore);
        server.start();
        return this;
    }

    public void ferma() {
        server.stop(0);
    }

    public File getCartella() {
        return cartella;
    }

    /** GET univeAPI.php: {"<nome>": {"persone": n, "max": m}, ...}, e "errore" per le righe illeggibili. */
    private void posti(HttpExchange ex) throws IOException {
        if (!contatori.isFile()) {
            rispondi(ex, 500, "{\"errore\":\"File dei contatori mancante\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{");
        StringBuilder errori = new StringBuilder();
        for (String riga : Files.readAllLines(contatori.toPath(), StandardCharsets.UTF_8)) {
            if (riga.trim().isEmpty()) continue;
            String[] campi = riga.split(";");
            try {
                if (campi.length != 3) throw new NumberFormatException();
                int persone = Integer.parseInt(campi[1].trim());
                int max = Integer.parseInt(campi[2].trim());
                json.append(json.length() > 1 ? "," : "").append(testo(campi[0].trim()))
                        .append(":{\"persone\":").append(persone).append(",\"max\":").append(max).append("}");
            } catch (NumberFormatException e) {
                errori.append(errori.length() > 0 ? "; " : "").append("Riga non valida: ").append(riga);
            }
        }
        if (errori.length() > 0) json.append(json.length() > 1 ? "," : "").append("\"errore\":").append(testo(errori.toString()));
        rispondi(ex, 200, json.append("}").toString());
    }

    /** POST multipart scaricaLog.php: tiene il file fileLog col nome con cui è stato inviato. */
    private void scaricaLog(HttpExchange ex) throws IOException {
        String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = tipo.indexOf("boundary=");
        // ISO-8859-1 tiene ogni byte com'è, così il file torna identico con getBytes.
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String nomeFile = null, contenuto = null;
        if (b >= 0) {
            for (String parte : corpo.split("--" + tipo.substring(b + 9).replace("\"", ""))) {
                int fineIntestazioni = parte.indexOf("\r\n\r\n");
                if (fineIntestazioni < 0) continue;
                String intestazioni = parte.substring(0, fineIntestazioni);
                if (!intestazioni.contains("name=\"fileLog\"") || !intestazioni.contains("filename=\"")) continue;
                int f = intestazioni.indexOf("filename=\"") + 10;
                nomeFile = new File(intestazioni.substring(f, intestazioni.indexOf('"', f))).getName();
                contenuto = parte.substring(fineIntestazioni + 4, Math.max(fineIntestazioni + 4, parte.length() - 2));
            }
        }
        if (nomeFile == null || nomeFile.isEmpty() || contenuto == null || contenuto.isEmpty()) {
            rispondi(ex, 200, "{\"status\":\"error\",\"message\":\"Nessun file di log ricevuto\"}");
            return;
        }
        Files.write(new File(cartella, nomeFile).toPath(), contenuto.getBytes(StandardCharsets.ISO_8859_1));
        rispondi(ex, 200, "{\"status\":\"success\",\"message\":" + testo("Ricevuto " + nomeFile) + "}");
    }

    /** POST sendMailErrore.php: al posto della mail, i tre campi in coda al file outbox.txt. */
    private void sendMailErrore(HttpExchange ex) throws IOException {
        Map<String, String> campi = new HashMap<>();
        String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String coppia : corpo.split("&")) {
            String[] kv = coppia.split("=", 2);
            if (kv.length == 2) campi.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        for (String nome : List.of("nomeapp", "androidId", "errore")) {
            if (!campi.containsKey(nome)) {
                rispondi(ex, 200, "{\"status\":\"error\",\"message\":\"Campo mancante: " + nome + "\"}");
                return;
            }
        }
        String mail = campi.get("nomeapp") + "\t" + campi.get("androidId") + "\t" + campi.get("errore") + "\n";
        Files.write(new File(cartella, "outbox.txt").toPath(), mail.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        rispondi(ex, 200, "{\"status\":\"success\",\"message\":\"Mail inviata\"}");
    }

    private static String testo(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void rispondi(HttpExchange ex, int codice, String json) throws IOException {
        byte[] dati = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codice, dati.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(dati);
        }
    }
}
