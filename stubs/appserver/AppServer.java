/*
 * Stand-in for the app's server on this machine (its real one can't be had). Listens on
 * 127.0.0.1 and answers the paths the app posts to:
 * - /mobileApps/iTimerApp/bkN.php, bkC.php, rsN.php, rsC.php: a working backup store that keeps
 *   each user's uploaded settings, countdown and stopwatch rows, records and notes and hands them
 *   back on restore;
 * - /mobileApps/account.php: sign-in (a service not rebuilt): a plain account list, sending no mail;
 * - /mobileApps/index.php: statistics and ads (not rebuilt): answers "no custom ad" (9) unless a
 *   test sets adReply, and keeps every post in `posts`.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class AppServer {
    static final String FIELD = "fc46Vv", SECTION = "fc4___AA_VGF", NOTE_KEY = "_-QVWX", NOTE_END = "-_UKEW";
    static final String ACCOUNT_HEAD = "EDZHNE", ACCOUNT_TAIL = "TEDEDZHNh";

    public static class Account {
        public String password, name, email;
        public boolean verified;
        Backup backup = new Backup();
    }

    static class Backup {
        String settings = "";
        List<String> countdowns = new ArrayList<>(), stopwatches = new ArrayList<>();
        TreeMap<Long, String> records = new TreeMap<>(), notes = new TreeMap<>();
        long backupTime, expiryTime;

        String counts() {
            return countdowns.size() + "-" + stopwatches.size() + "-" + records.size() + "-" + notes.size()
                    + "-" + backupTime + "-" + expiryTime;
        }
    }

    public final Map<String, Account> accounts = Collections.synchronizedMap(new HashMap<>());
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    /** The line index.php answers to statistics: no custom ad; a test may set its own. */
    public static final String NO_AD = "9#v##v##v#0#v##v##v##v##v##v#0#v#0#v#0";
    public volatile String adReply = NO_AD;
    private final HttpServer server;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // each exchange on its own thread, so a client that stops mid-request holds up no other
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (path.endsWith("/bkC.php")) raw = new InflaterInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        String reply;
        synchronized (this) {
            if (path.endsWith("/index.php")) reply = statistics(body);
            else if (path.endsWith("/account.php")) reply = account(form(body));
            else if (path.endsWith("/bkN.php") || path.endsWith("/bkC.php")) reply = upload(body);
            else if (path.endsWith("/rsN.php") || path.endsWith("/rsC.php")) reply = download(form(body));
            else reply = "-1";
        }
        byte[] out = (reply + "\n").getBytes(StandardCharsets.UTF_8);
        if (path.endsWith("/rsC.php")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(out);
            }
            out = zipped.toByteArray();
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    // form fields, values taken as sent (the app does not URL-encode them)
    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String statistics(String body) {
        posts.add(body);
        String kind = form(body).get("id2");
        return ("11".equals(kind) || "12".equals(kind)) ? adReply : "1";
    }

    // the account whose id and password the Base64 auth names, or null
    private Account authorise(String auth) {
        String[] pair = decode(auth).split(FIELD, -1);
        if (pair.length != 2) return null;
        Account account = accounts.get(pair[0]);
        return (account != null && account.password.equals(pair[1])) ? account : null;
    }

    private String account(Map<String, String> fields) {
        String payload = fields.getOrDefault("id3", "");
        if (!payload.startsWith(ACCOUNT_HEAD) || !payload.endsWith(ACCOUNT_TAIL)) return "-1";
        String[] f = decode(payload.substring(ACCOUNT_HEAD.length(), payload.length() - ACCOUNT_TAIL.length())).split(FIELD, -1);
        int op = Integer.parseInt(fields.getOrDefault("id2", "-1"));
        if (op == 1) {
            if (accounts.containsKey(f[0])) return "-2";
            for (Account other : accounts.values()) if (!f[3].isEmpty() && other.email.equalsIgnoreCase(f[3])) return "-3";
            Account account = new Account();
            account.password = f[1];
            account.name = f[2];
            account.email = f[3];
            accounts.put(f[0], account);
            return "1";
        }
        if (op == 5) {
            for (Account other : accounts.values()) if (other.email.equalsIgnoreCase(f[0])) return "6";
            return "-1";
        }
        Account account = accounts.get(f[0]);
        String password = (op == 4) ? f[2] : f[1];
        if (account == null || !account.password.equals(password)) return "-4";
        switch (op) {
            case 0:
                return "2\n" + encode(account.name + FIELD + f[0] + FIELD + account.email + FIELD
                        + (account.verified ? 1 : 0) + FIELD + account.backup.counts());
            case 2:
                account.name = f[2];
                account.email = f[3];
                account.verified = false;
                return "3";
            case 3:
                return account.verified ? "7" : "8";
            case 4:
                account.password = f[1];
                return "4";
            case 6:
                accounts.remove(f[0]);
                return "5";
            default:
                return "-1";
        }
    }

    // backup upload: phase character, auth, then the section separator and the phase's data
    private String upload(String body) {
        char phase = body.charAt(0);
        int sep = body.indexOf(SECTION);
        String auth = (sep < 0) ? body.substring(1) : body.substring(1, sep);
        String data = (sep < 0) ? "" : body.substring(sep + SECTION.length());
        Account account = authorise(auth);
        if (account == null) return "-4";
        Backup backup = account.backup;
        switch (phase) {
            case '0':
            case '1': {
                if (phase == '0') account.backup = backup = new Backup();
                String[] parts = data.split(SECTION, -1);
                backup.settings = parts[0];
                backup.countdowns = rows(parts.length > 1 ? parts[1] : "");
                backup.stopwatches = rows(parts.length > 2 ? parts[2] : "");
                return "9";
            }
            case '4':
                for (String row : rows(data)) backup.records.put(Long.parseLong(row.substring(0, row.indexOf('*'))), row);
                return "9";
            case '5':
                for (String note : data.split(NOTE_END)) {
                    int key = note.indexOf(NOTE_KEY);
                    backup.notes.put(Long.parseLong(note.substring(0, key)), note);
                }
                // fall through: the notes end the upload
            case '6':
                backup.backupTime = System.currentTimeMillis() / 1000;
                backup.expiryTime = backup.backupTime + 365L * 24 * 3600;
                return "10\n1-" + backup.counts();
            case '7':
                account.backup = new Backup();
                return "2";
            default:
                return "-1";
        }
    }

    private static List<String> rows(String joined) {
        List<String> rows = new ArrayList<>();
        for (String row : joined.split("\\^")) if (!row.isEmpty()) rows.add(row);
        return rows;
    }

    // backup download by type, records from an offset and at most a size
    private String download(Map<String, String> fields) {
        Account account = authorise(fields.getOrDefault("id1", ""));
        if (account == null) return "-4";
        Backup backup = account.backup;
        StringBuilder reply = new StringBuilder("9\n");
        switch (fields.getOrDefault("id2", "")) {
            case "8":
                return "10\n" + backup.counts();
            case "1":
                reply.append(backup.settings).append(SECTION).append(String.join("^", backup.countdowns)).append(SECTION);
                for (String row : backup.stopwatches) reply.append(row).append('^');
                return reply.toString();
            case "4": {
                int offset = Integer.parseInt(fields.get("id3")), size = Integer.parseInt(fields.get("id4"));
                List<String> records = new ArrayList<>(backup.records.values());
                for (int i = offset; i < Math.min(records.size(), offset + size); i++) reply.append(records.get(i)).append('^');
                return reply.toString();
            }
            case "5":
                for (String note : backup.notes.values()) reply.append(note).append(NOTE_END);
                return reply.toString();
            default:
                return "-1";
        }
    }
}
