/*
 * Stand-in for the token and push server that the app reaches at https://push.authenticator.example
 * and https://push.service.example: a small HTTPS server on this machine (loopback, port 443).
 * The JVM's jdk.net.hosts.file points both names here and javax.net.ssl.trustStore trusts its
 * certificate (stubs/host/net). It answers from what it is sent:
 *   GET  /api/v1/tokens/NAME              token data for NAME with a fresh serial and seed
 *   POST /api/v1/devices/register         keeps the user's public key: 200/2000; a used activation
 *                                         code 400/4002; an empty or missing field 400/4000
 *   POST /api/v1/notifications/response   checks the ECDSA signature of "notificationId:nonce:userName"
 *                                         with the user's key: 200/2000 and the answer kept, else 401/4012
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TokenServer {

    public static final String TOKEN_PATH = "/api/v1/tokens/";
    private static final String[] REGISTRATION_FIELDS =
            {"userName", "deviceType", "deviceHwId", "deviceToken", "activationCode", "publicKey"};
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static TokenServer running;

    private final Map<String, PublicKey> devices = new ConcurrentHashMap<>();
    private final Set<String> usedActivationCodes = ConcurrentHashMap.newKeySet();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once for this process and returns it. */
    public static synchronized TokenServer start() throws Exception {
        if (running == null) {
            running = new TokenServer();
        }
        return running;
    }

    private TokenServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("token.server.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(TOKEN_PATH, exchange -> handle(exchange, "GET", this::token));
        server.createContext("/api/v1/devices/register", exchange -> handle(exchange, "POST", this::register));
        server.createContext("/api/v1/notifications/response", exchange -> handle(exchange, "POST", this::response));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The verified answers, each "userName:notificationId:approve" or "...:reject". */
    public List<String> answers() {
        return answers;
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void handle(HttpExchange exchange, String method, Handler handler) throws IOException {
        try {
            if (!method.equals(exchange.getRequestMethod())) {
                reply(exchange, 405, 4000);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, 5000);
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        String accountName = URLDecoder.decode(
                exchange.getRequestURI().getRawPath().substring(TOKEN_PATH.length()), "UTF-8");
        if (accountName.isEmpty()) {
            reply(exchange, 404, 4000);
            return;
        }
        byte[] seed = new byte[20];
        random.nextBytes(seed);
        StringBuilder seedText = new StringBuilder();
        for (byte b : seed) {
            seedText.append(String.format("%02x", b));
        }
        JsonObject token = new JsonObject();
        token.addProperty("serialNo", "SN" + serials.incrementAndGet());
        token.addProperty("numDigits", 6);
        token.addProperty("seconds", 30);
        token.addProperty("actualSeed", Base64.getEncoder().encodeToString(
                seedText.toString().getBytes(StandardCharsets.UTF_8)));
        token.addProperty("accountName", accountName);
        send(exchange, 200, token);
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject request = read(exchange);
        for (String field : REGISTRATION_FIELDS) {
            if (text(request, field) == null) {
                reply(exchange, 400, 4000);
                return;
            }
        }
        PublicKey publicKey;
        try {
            publicKey = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(text(request, "publicKey"))));
        } catch (Exception e) {
            reply(exchange, 400, 4000);
            return;
        }
        if (!usedActivationCodes.add(text(request, "activationCode"))) {
            reply(exchange, 400, 4002);
            return;
        }
        devices.put(text(request, "userName"), publicKey);
        reply(exchange, 200, 2000);
    }

    private void response(HttpExchange exchange) throws IOException {
        JsonObject request = read(exchange);
        String userName = text(request, "userName");
        String signed = text(request, "notificationId") + ":" + text(request, "nonce") + ":" + userName;
        String answer = userName + ":" + text(request, "notificationId") + ":"
                + ("2".equals(text(request, "userResponse")) ? "reject" : "approve");
        PublicKey publicKey = userName == null ? null : devices.get(userName);
        boolean verified = false;
        if (publicKey != null && text(request, "signature") != null) {
            try {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(publicKey);
                verifier.update(signed.getBytes(StandardCharsets.UTF_8));
                verified = verifier.verify(Base64.getDecoder().decode(text(request, "signature")));
            } catch (Exception e) {
                verified = false;
            }
        }
        System.out.println("TokenServer: answer " + answer + (verified ? " accepted" : " refused"));
        if (verified) {
            answers.add(answer);
        }
        reply(exchange, verified ? 200 : 401, verified ? 2000 : 4012);
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(body);
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
    }

    /** The field as text, or null when it is missing, null or empty. */
    private static String text(JsonObject json, String field) {
        JsonElement value = json.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            return null;
        }
        return value.getAsString();
    }

    private static void reply(HttpExchange exchange, int status, long respCode) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("respCode", respCode);
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
