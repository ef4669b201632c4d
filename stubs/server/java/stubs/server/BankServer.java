/*
 * Stand-in for the bank's server, for the app's QR-TAN and push tokens. It runs the JDK's HTTP
 * server on 127.0.0.1, issues the QR texts a website would show (pairing codes and challenges, in
 * the formats of stubs.secobj.Protocol, with callback URLs that point at itself) and answers the
 * app's requests after checking each pairing response, TAN and signature against what pairing
 * established:
 *   GET  /validate/pair?pairing_response=..          QR-TAN pairing
 *   GET|POST /validate/check_t  transactionid, pass   QR-TAN confirmation and TAN callback
 *   POST /v1/pair  pairing_response                   push pairing
 *   POST /v1/challenges  gda                          the pending push challenges of a device
 *   POST /v1/accept|reject  transactionId, signature  the answer to a push challenge
 * Every answer is {"result":{"status":true,"value":...}}: value false for an accepted pairing,
 * true for a correct answer; status false when a check fails.
 * With serveAppSettings it also answers the bank's web host (www.bank.example, which a hosts
 * file points at 127.0.0.1) over HTTPS on port 443 with the app settings document
 * {"feedback":"true"|"false"}, using the key store that the system property bank.tls.keystore names.
 * For a person: GET /qr/pair, /qr/push, /qr/challenge?serial=..&msg=.. (text/plain QR texts) and
 * POST /qr/push-challenge?serial=..&msg=.. (queues a push challenge); GET /answers lists the
 * answers. Started by main, it prints its base URL.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.secobj.Protocol;

public final class BankServer {

    private static final class Pairing {
        final boolean push;
        final byte[] key;
        long id;
        byte[] shared;
        String gda;
        boolean confirmed;

        Pairing(boolean push, byte[] key) {
            this.push = push;
            this.key = key;
        }
    }

    private static final class Issued {
        final String serial;
        final Map<String, String> fields;
        String answer;

        Issued(String serial, Map<String, String> fields) {
            this.serial = serial;
            this.fields = fields;
        }
    }

    private final HttpServer http;
    private HttpsServer web;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pairing> pairings = new LinkedHashMap<>();
    private final Map<String, Issued> challenges = new LinkedHashMap<>();

    public BankServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        BankServer server = new BankServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Bank server stand-in at " + server.baseUrl());
    }

    /** Serves the app settings document on https://www.bank.example/app/settings/. */
    public void serveAppSettings(boolean feedback) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("bank.tls.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        web = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(tls));
        web.createContext("/app/settings/", exchange -> {
            byte[] bytes = ("{\"feedback\":\"" + feedback + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        web.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        if (web != null) {
            web.stop(0);
        }
    }

    /** A new pairing code: QR-TAN, or push when asked. */
    public synchronized String pairingQr(boolean push) {
        String serial = "TK" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
        byte[] key = new byte[32];
        random.nextBytes(key);
        pairings.put(serial, new Pairing(push, key));
        String cb = push ? baseUrl() : baseUrl() + "/validate/pair";
        return "lseqr://" + (push ? "push" : "pair") + "?serial=" + serial + "&cb=" + Protocol.encode(cb)
                + "&k=" + Protocol.b64u(key);
    }

    /** A challenge for a paired token: ct is free, pair (the confirmation) or auth. */
    public synchronized String challengeQr(String serial, String ct, String msg) {
        Pairing pairing = paired(serial);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("serial", serial);
        fields.put("tr", Long.toString(1000000000L + random.nextInt(1000000000)));
        fields.put("ct", ct);
        fields.put("msg", msg);
        fields.put("login", "");
        fields.put("host", "");
        fields.put("cb", pairing.push ? baseUrl() : baseUrl() + "/validate/check_t");
        Issued issued = new Issued(serial, fields);
        challenges.put(fields.get("tr"), issued);
        return url(issued, pairing);
    }

    /** Queues a push challenge for the device of a paired push token; returns its transaction id. */
    public synchronized String addPushChallenge(String serial, String msg) {
        String qr = challengeQr(serial, paired(serial).confirmed ? "free" : "pair", msg);
        return Protocol.lseqr(qr, "chal").get("tr");
    }

    /** The URL of an issued challenge, as a push notification carries it. */
    public synchronized String challengeUrl(String tr) {
        Issued issued = challenges.get(tr);
        return url(issued, pairings.get(issued.serial));
    }

    /** Checks a TAN that the user typed in by hand on the website, as the answer to a challenge. */
    public synchronized boolean checkTypedTan(String tr, String tan) {
        return check(tr, tan, true);
    }

    /** The app's answer to a challenge: "accepted", "rejected" or null while unanswered. */
    public synchronized String answerOf(String tr) {
        return challenges.get(tr).answer;
    }

    /** Whether the token with this serial completed pairing with its confirmation. */
    public synchronized boolean isConfirmed(String serial) {
        return pairings.get(serial).confirmed;
    }

    /** The serial of the pairing code. */
    public static String serialOf(String pairingQr) {
        return Protocol.query(pairingQr.substring(pairingQr.indexOf('?') + 1)).get("serial");
    }

    private Pairing paired(String serial) {
        Pairing pairing = pairings.get(serial);
        if (pairing == null || pairing.shared == null) {
            throw new IllegalStateException("token " + serial + " is not paired");
        }
        return pairing;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = Protocol.query(exchange.getRequestURI().getRawQuery());
        query.putAll(Protocol.query(body));
        String path = exchange.getRequestURI().getPath();
        String answer;
        try {
            switch (path) {
                case "/validate/pair":
                case "/v1/pair":
                    answer = result(pair(query.get("pairing_response"), path.startsWith("/v1")), false);
                    break;
                case "/validate/check_t":
                    answer = result(check(query.get("transactionid"), query.get("pass"), true), true);
                    break;
                case "/v1/accept":
                case "/v1/reject":
                    answer = result(check(query.get("transactionId"), query.get("signature"), path.endsWith("accept")), true);
                    break;
                case "/v1/challenges":
                    answer = pending(query.getOrDefault("gda", ""));
                    break;
                case "/qr/pair":
                case "/qr/push":
                    answer = pairingQr(path.endsWith("push"));
                    break;
                case "/qr/challenge":
                    answer = challengeQr(query.get("serial"), "free", query.getOrDefault("msg", ""));
                    break;
                case "/qr/push-challenge":
                    answer = addPushChallenge(query.get("serial"), query.getOrDefault("msg", ""));
                    break;
                case "/answers":
                    StringBuilder list = new StringBuilder();
                    challenges.forEach((tr, issued) -> list.append(tr).append(' ').append(issued.answer).append('\n'));
                    answer = list.toString();
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (RuntimeException e) {
            answer = result(false, false);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String result(boolean passed, boolean value) {
        return "{\"result\":{\"status\":" + passed + ",\"value\":" + (passed && value) + "}}";
    }

    /** Checks a pairing response: the serial's key, the app's nonce and the MAC over what it carries. */
    private boolean pair(String response, boolean push) {
        String[] parts = response == null ? new String[0] : response.split("\\.");
        if (parts.length != 5) {
            return false;
        }
        String serial = new String(Protocol.unb64u(parts[0]), StandardCharsets.UTF_8);
        long id = Long.parseLong(parts[1]);
        String gda = new String(Protocol.unb64u(parts[2]), StandardCharsets.UTF_8);
        Pairing pairing = pairings.get(serial);
        if (pairing == null || pairing.push != push || pairing.shared != null) {
            return false;
        }
        byte[] shared = Protocol.sharedSecret(pairing.key, Protocol.unb64u(parts[3]), serial);
        if (!same(parts[4], Protocol.pairMac(shared, serial, id, gda))) {
            return false;
        }
        pairing.shared = shared;
        pairing.gda = gda;
        pairing.id = id;
        if (push) {
            challengeQr(serial, "pair", "Aktivierung des Push-Tokens");
        }
        return true;
    }

    /** Checks the answer to a challenge: the accept or the deny signature, or the TAN typed by hand. */
    private boolean check(String tr, String signature, boolean accept) {
        Issued issued = challenges.get(tr);
        if (issued == null || issued.answer != null || signature == null) {
            return false;
        }
        Pairing pairing = paired(issued.serial);
        boolean valid = same(signature, Protocol.signature(pairing.shared, accept, tr))
                || (accept && same(signature, Protocol.tan(pairing.shared, tr, issued.fields.get("msg"))));
        if (valid) {
            issued.answer = accept ? "accepted" : "rejected";
            if (accept && "pair".equals(issued.fields.get("ct"))) {
                pairing.confirmed = true;
            }
        }
        return valid;
    }

    /** {"challenges":[..]}: the unanswered challenges of the push tokens paired with this device. */
    private String pending(String gda) {
        List<String> urls = new ArrayList<>();
        for (Map.Entry<String, Issued> entry : challenges.entrySet()) {
            Pairing pairing = pairings.get(entry.getValue().serial);
            if (pairing.push && gda.equals(pairing.gda) && entry.getValue().answer == null) {
                urls.add("\"" + url(entry.getValue(), pairing) + "\"");
            }
        }
        return "{\"challenges\":[" + String.join(",", urls) + "]}";
    }

    private static String url(Issued issued, Pairing pairing) {
        StringBuilder url = new StringBuilder("lseqr://chal?tid=" + pairing.id);
        for (Map.Entry<String, String> field : issued.fields.entrySet()) {
            url.append('&').append(field.getKey()).append('=').append(Protocol.encode(field.getValue()));
        }
        return url.append("&mac=").append(Protocol.challengeMac(pairing.shared, issued.fields)).toString();
    }

    private static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
