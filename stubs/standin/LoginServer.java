/*
 * STAND-IN for the sign-in server (login by phone and one-time code); see the class comment.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the login server that the app signs in to (POST /v3/user/RequestOtp and
 * POST /v3/user/LoginByPhone, JSON bodies, header Apikey), on 127.0.0.1 for runs and tests.
 * It does the work from its input, with no fixed answers: it checks the phone, issues a fresh
 * one-time code per phone and prints it as an SMS would carry it, counts requests and wrong codes,
 * and answers success (with a new token on a right code) or the error code of what happened:
 * 003 wrong code, 004 expired code, 005 too many code requests, 015 bad phone, 017 too many wrong
 * codes, 022 blocked phone. A request without the Apikey header gets HTTP 401.
 */
public class LoginServer {

    public static final long CODE_LIFETIME_MS = 120 * 1000;
    public static final int MAX_REQUESTS = 3;
    public static final long REQUEST_WINDOW_MS = 10 * 60 * 1000;
    public static final int MAX_WRONG_CODES = 5;

    private static final Pattern PHONE = Pattern.compile("\\d{10}");

    /** What the server knows of one phone. */
    private static class Phone {
        String code;
        boolean live;
        long expires;
        int wrong;
        boolean blocked;
        final ArrayDeque<Long> requests = new ArrayDeque<>();
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Phone> phones = new HashMap<>();

    private LoginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v3/user/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static LoginServer start() throws IOException {
        return new LoginServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code issued to the phone (used or not), or null if none was. */
    public synchronized String lastCode(String phone) {
        Phone p = phones.get(phone);
        return p == null ? null : p.code;
    }

    /** Makes the phone's current code expired now. */
    public synchronized void expire(String phone) {
        phone(phone).expires = now() - 1;
    }

    /** Blocks the phone: both calls answer 022 for it from now on. */
    public synchronized void block(String phone) {
        phone(phone).blocked = true;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private Phone phone(String phone) {
        return phones.computeIfAbsent(phone, k -> new Phone());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            String key = ex.getRequestHeaders().getFirst("Apikey");
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if (key == null || key.isEmpty()) {
                ex.sendResponseHeaders(401, -1);
            } else if (path.equals("/v3/user/RequestOtp")) {
                reply(ex, requestOtp(field(body, "phone")));
            } else if (path.equals("/v3/user/LoginByPhone")) {
                reply(ex, loginByPhone(field(body, "phone"), field(body, "otp")));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String requestOtp(String phone) {
        if (phone == null || !PHONE.matcher(phone).matches()) return error("015", "Phone Number is not valid");
        Phone p = phone(phone);
        if (p.blocked) return error("022", "Your account has been blocked");
        long now = now();
        while (!p.requests.isEmpty() && p.requests.peekFirst() <= now - REQUEST_WINDOW_MS) p.requests.pollFirst();
        if (p.requests.size() >= MAX_REQUESTS) return error("005", "You have requested OTP too many times");
        p.requests.addLast(now);
        p.code = String.format("%06d", random.nextInt(1000000));
        p.live = true;
        p.expires = now + CODE_LIFETIME_MS;
        p.wrong = 0;
        System.out.println("SMS to " + phone + ": your code is " + p.code);
        return success("");
    }

    private synchronized String loginByPhone(String phone, String otp) {
        if (phone == null || !PHONE.matcher(phone).matches()) return error("015", "Phone Number is not valid");
        Phone p = phone(phone);
        if (p.blocked) return error("022", "Your account has been blocked");
        if (p.wrong >= MAX_WRONG_CODES) return error("017", "You have entered the wrong OTP too many times");
        if (!p.live) return error("003", "OTP is not valid");
        if (now() > p.expires) return error("004", "OTP is expired");
        if (!p.code.equals(otp)) {
            // The code turns void on the last allowed wrong try.
            if (++p.wrong >= MAX_WRONG_CODES) {
                p.live = false;
                return error("017", "You have entered the wrong OTP too many times");
            }
            return error("003", "OTP is not valid");
        }
        p.live = false;
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return success(",\"token\":\"" + token + "\"");
    }

    private static String success(String more) {
        return "{\"data\":{\"description\":\"Success\",\"responseCode\":\"000\"" + more + "}}";
    }

    private static String error(String code, String description) {
        return "{\"data\":{\"description\":\"" + description + "\",\"responseCode\":\"" + code + "\"}}";
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The string value of a top-level key of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
