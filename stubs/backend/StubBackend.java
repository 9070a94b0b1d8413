/*
 * Stand-in for the app's backend: the service the SDK's RequestHelper talks to, and the Google
 * Directions web API asked by the app's route and ETA code. Neither can be reached here.
 *
 * Contract: every request carries X-Api-Key; all but log in, sign up, forgot password and
 * POST /sessions/refresh carry "Authorization: Bearer <token>".
 * JSON keys are the SDK models' field names; dates "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC; amounts
 * are ints in minor units. Errors: 4xx with {"status": <code>, "error": "<message>"}.
 * Values: ride status Pending (waiting, unclaimed), Accepted (claimed, not started), EnRoute,
 * Arrived, InProgress, Completed, Cancelled, NoShow; payment method Cash 1, ChargeCredit 2,
 * Account 3, Invoice 4; payment status 0 not charged, Complete 1, Pending 2, Flagged 3,
 * PARTIALLY_PAID 4, OVER_PAID 5, REFUNDED 6, Failed 7 (a declined card: the ride is overdue);
 * approval Approved 1, Pending 2, Rejected 3; level type 0 retail, Corporate 1; drive session
 * active 1 online, 0 offline. Codes: 2102 card declined (ride overdue), 2103 a declined card can't
 * be primary, 2104 no card on file, 2105 invalid or expired card, 2115 overdue rides declined
 * again, 4001 no active drive session, 4002 offline, 4003 location from an offline driver,
 * 4007 ride no longer available (claimed or cancelled); otherwise the HTTP code.
 *
 * Requests of its own, playing the rider's side (the rider logs in with POST /sessions):
 *   POST /rider/rides {company, from, to, startLoc:[lat,lng], destLoc, passengers, scheduledTime,
 *        type ("Request", "Hail"), levelType, serviceLevel (a name), paymentMethod, couponCode,
 *        driverNotes, extras:{names, values}} -> the ride, Pending. When
 *        it starts within futureMinutes it becomes an offer (expiring after offerSeconds) to the
 *        latest online driver of that company who has not declined it.
 *   POST /rider/rides/{id}/chat {message} -> the Chat
 *   POST /rider/rides/{id}/cancel -> the ride, Cancelled
 * Also GET /uploads/{name} serves uploaded photos back.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend: an HTTP server on the loopback address, port 18080, whose state is one
 * JSON document in memory, seeded from stubs/backend/seed.json. Keys starting with "_" are the
 * server's own and are stripped from every answer.
 */
public final class StubBackend {

    public static final int PORT = 18080;
    private static final String SEED = "stubs/backend/seed.json";
    private static final String[] ROUTES = {
            "POST /sessions", "POST /users", "POST /users/password/reset", "POST /sessions/refresh",
            "PUT /sessions/current", "DELETE /sessions/current", "GET /users/me", "PUT /users/me",
            "POST /users/me/photo", "PUT /users/me/password", "GET /users/{}/ratings", "GET /companies",
            "GET /vehicles/{}", "GET /vehicles", "POST /vehicles", "POST /vehicles/{}/photo", "DELETE /vehicles/{}",
            "POST /drivesessions", "DELETE /drivesessions/current", "GET /drivesessions/current",
            "PUT /drivesessions/current/location", "GET /drivesessions/{}/rides", "GET /rides/history",
            "GET /rides/{}", "POST /rides/{}/accept", "POST /rides/{}/decline", "PUT /rides/{}",
            "POST /companies/{}/rides/{}/charge", "POST /rides/{}/charge", "PUT /rides/{}/tip",
            "POST /rides/{}/signature", "POST /rides/{}/rating", "GET /users/{}/rides/failed",
            "POST /users/{}/rides/failed/reconcile", "GET /rides/{}/surcharges", "POST /rides/{}/surcharges",
            "PUT /rides/{}/surcharges/{}", "DELETE /rides/{}/surcharges/{}", "GET /rides/{}/chat",
            "POST /rides/{}/chat", "GET /users/{}/cards", "POST /users/{}/cards", "PUT /users/{}/cards/{}/primary",
            "DELETE /users/{}/cards/{}", "POST /rider/rides", "POST /rider/rides/{}/chat",
            "POST /rider/rides/{}/cancel", "GET /maps/api/directions/json", "GET /uploads/{}"};
    private static final String OPEN = "|POST /sessions|POST /users|POST /users/password/reset|POST /sessions/refresh|";
    private static final String STEPS = " Accepted>EnRoute Accepted>Cancelled EnRoute>Arrived EnRoute>Cancelled"
            + " Arrived>InProgress Arrived>Cancelled Arrived>NoShow InProgress>Completed ";
    private static final int CASH = 1, CREDIT = 2, INVOICE = 4, COMPLETE = 1, PENDING = 2, FAILED = 7, CORPORATE = 1;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, byte[]> sFiles = new HashMap<>();
    private static HttpServer sServer;
    private static JsonObject sState;
    private static JsonObject sUser;
    private static JsonObject sSession;
    private static String sHost;
    private static byte[] sUpload;

    private StubBackend() {
    }

    /** Seeds the state and serves on port 18080; does nothing when already serving. */
    public static synchronized void start() {
        if (sServer != null) {
            return;
        }
        reset();
        try {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** Reseeds the state from the data file: sessions, drive sessions and uploads are dropped. */
    public static synchronized void reset() {
        try (Reader reader = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8)) {
            sState = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dates(sState);
        for (String name : new String[]{"sessions", "driveSessions", "resets", "uploads"}) {
            sState.add(name, new JsonArray());
        }
        sState.addProperty("_seq", 0);
        sFiles.clear();
        for (JsonObject ride : all("rides")) {
            prepare(ride);
        }
    }

    /** The live state document (users, companies, vehicles, cards, rides, sessions, ...). */
    public static JsonObject state() {
        return sState;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in backend on http://localhost:" + PORT + "/");
    }

    // ---- plumbing

    private static synchronized void serve(HttpExchange ex) throws IOException {
        int code = 200;
        Object result;
        try {
            result = dispatch(ex);
        } catch (ApiError e) {
            code = e.mHttp;
            result = error(e.mCode, e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            result = error(400, "Bad request: " + e);
        }
        byte[] body = result instanceof byte[] ? (byte[]) result : GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        ex.getResponseHeaders().set("Content-Type", !(result instanceof byte[]) ? "application/json; charset=utf-8"
                : path.endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Object dispatch(HttpExchange ex) throws IOException {
        List<String> a = new ArrayList<>();
        String route = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), a);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        sHost = ex.getRequestHeaders().getFirst("Host");
        if (route == null) {
            throw fail(404, 404, "No such request: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        } else if (route.startsWith("GET /maps/")) {
            return directions(q);
        } else if (route.startsWith("GET /uploads/")) {
            if (!sFiles.containsKey(a.get(0))) throw fail(404, 404, "No such file");
            return sFiles.get(a.get(0));
        }
        if (!str(sState, "apiKey").equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            throw fail(401, 401, "Invalid API key");
        }
        sUser = OPEN.contains("|" + route + "|") ? null : caller(ex.getRequestHeaders().getFirst("Authorization"));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject b = type != null && type.startsWith("multipart/form-data") ? multipart(raw, type)
                : raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        String x = a.isEmpty() ? null : a.get(0), y = a.size() < 2 ? null : a.get(1);
        switch (route) {
            case "POST /sessions": return login(b);
            case "POST /users": return signup(b);
            case "POST /users/password/reset": return forgotPassword(b);
            case "POST /sessions/refresh": return refresh(b);
            case "PUT /sessions/current": return updateSession(b);
            case "DELETE /sessions/current": return logout();
            case "GET /users/me": return out(sUser);
            case "PUT /users/me": return updateUser(b);
            case "POST /users/me/photo": return userPhoto(b);
            case "PUT /users/me/password": return changePassword(b);
            case "GET /users/{}/ratings": return ratings(x);
            case "GET /companies": return companies();
            case "GET /vehicles/{}": return out(vehicle(x, false));
            case "GET /vehicles": return vehicles(q);
            case "POST /vehicles": return createVehicle(b);
            case "POST /vehicles/{}/photo": return vehiclePhoto(x, b);
            case "DELETE /vehicles/{}": return deleteVehicle(x);
            case "POST /drivesessions": return goOnline(b);
            case "DELETE /drivesessions/current": return goOffline();
            case "GET /drivesessions/current": return driveSession();
            case "PUT /drivesessions/current/location": return updateLocation(b);
            case "GET /drivesessions/{}/rides": return driverRides(x, q);
            case "GET /rides/history": return history(q);
            case "GET /rides/{}": return ride(x);
            case "POST /rides/{}/accept": return fulfil(x);
            case "POST /rides/{}/decline": return decline(x);
            case "PUT /rides/{}": return updateRide(x, b);
            case "POST /companies/{}/rides/{}/charge": return charge(x, y, b);
            case "POST /rides/{}/charge": return charge(null, x, b);
            case "PUT /rides/{}/tip": return tip(x, b);
            case "POST /rides/{}/signature": return signature(x, b);
            case "POST /rides/{}/rating": return rateRider(x, b);
            case "GET /users/{}/rides/failed": return failedRides(x);
            case "POST /users/{}/rides/failed/reconcile": return reconcile(x);
            case "GET /rides/{}/surcharges": return out(myRide(x).get("_surcharges"));
            case "POST /rides/{}/surcharges": return createSurcharge(x, b);
            case "PUT /rides/{}/surcharges/{}": return updateSurcharge(x, y, b);
            case "DELETE /rides/{}/surcharges/{}": return deleteSurcharge(x, y);
            case "GET /rides/{}/chat": return chat(x);
            case "POST /rides/{}/chat": return message(myRide(x), b);
            case "GET /users/{}/cards": return cards(x);
            case "POST /users/{}/cards": return createCard(x, b);
            case "PUT /users/{}/cards/{}/primary": return setPrimaryCard(x, y);
            case "DELETE /users/{}/cards/{}": return deleteCard(x, y);
            case "POST /rider/rides": return requestRide(b);
            case "POST /rider/rides/{}/chat": return message(riderRide(x), b);
            case "POST /rider/rides/{}/cancel": return cancelRide(x);
            default: throw fail(404, 404, "No such request");
        }
    }

    /** Finds the route template matching "METHOD /path"; the {} segments go to args. */
    private static String route(String request, List<String> args) {
        String[] parts = request.split("/", -1);
        for (String route : ROUTES) {
            String[] t = route.split("/", -1);
            if (t.length != parts.length) continue;
            args.clear();
            boolean match = true;
            for (int i = 0; i < t.length && match; i++) {
                if (t[i].equals("{}")) args.add(parts[i]);
                else match = t[i].equals(parts[i]);
            }
            if (match) return route;
        }
        return null;
    }

    private static JsonObject caller(String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        for (JsonObject s : all("sessions")) {
            if (token.equals(str(s, "accessToken")) && time(str(s, "expiresAt")) > System.currentTimeMillis()) {
                sSession = s;
                return find("users", str(s, "_user"));
            }
        }
        throw fail(401, 401, "Your session has expired; please log in again");
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    /** Text parts become body keys; the file part's bytes go to sUpload, its name to "filename". */
    private static JsonObject multipart(byte[] raw, String type) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        JsonObject b = new JsonObject();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String body = part.substring(split + 4);
            body = body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename != null && "file".equals(name)) {
                sUpload = body.getBytes(StandardCharsets.ISO_8859_1);
                b.addProperty("filename", filename);
            } else if (name != null && filename == null) {
                b.addProperty(name, new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return b;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile(";\\s*" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** Records the uploaded file part and returns the URL it is served back at. */
    private static String upload(JsonObject b, String ride) {
        if (!b.has("filename")) throw fail(400, 400, "A file part named file is needed");
        String key = newId("up") + "-" + str(b, "filename").replaceAll("[^A-Za-z0-9._-]", "_");
        sFiles.put(key, sUpload);
        JsonObject record = new JsonObject();
        record.addProperty("id", key);
        record.addProperty("filename", str(b, "filename"));
        record.addProperty("name", str(b, "name"));
        record.addProperty("size", sUpload.length);
        record.addProperty("user", id(sUser));
        record.addProperty("ride", ride);
        arr("uploads").add(record);
        return "http://" + sHost + "/uploads/" + key;
    }

    // ---- sessions and users

    private static JsonObject login(JsonObject b) {
        JsonObject u = userByEmail(str(b, "email"));
        if (u == null || !str(u, "_password").equals(str(b, "password"))) {
            throw fail(400, 400, "Wrong email or password");
        }
        u.add("_pushToken", b.get("pushToken"));
        return newSession(u, null, UUID.randomUUID().toString());
    }

    private static JsonObject signup(JsonObject b) {
        String email = str(b, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, 400, "Invalid email address");
        if (userByEmail(email) != null) throw fail(409, 409, "An account with this email already exists");
        if (str(b, "password") == null || str(b, "password").length() < 6) throw fail(400, 400, "The password needs at least 6 characters");
        if (empty(str(b, "firstName")) || empty(str(b, "lastName"))) throw fail(400, 400, "First and last name are needed");
        JsonObject u = new JsonObject();
        u.addProperty("id", newId("u"));
        u.addProperty("email", email);
        u.addProperty("firstName", str(b, "firstName"));
        u.addProperty("lastName", str(b, "lastName"));
        phone(u, str(b, "phone"));
        u.addProperty("type", 0);
        u.addProperty("_password", str(b, "password"));
        u.add("_pushToken", b.get("pushToken"));
        u.add("_companies", new JsonArray());
        arr("users").add(u);
        return newSession(u, null, UUID.randomUUID().toString());
    }

    private static JsonObject forgotPassword(JsonObject b) {
        if (userByEmail(str(b, "email")) == null) throw fail(404, 404, "No account uses this email");
        JsonObject reset = new JsonObject();
        reset.addProperty("email", str(b, "email"));
        reset.addProperty("redirectUrl", str(b, "redirectUrl"));
        reset.addProperty("token", UUID.randomUUID().toString());
        reset.addProperty("time", date(System.currentTimeMillis()));
        arr("resets").add(reset);
        return new JsonObject();
    }

    /** A new access token for the refresh token's account, scoped to the company in "group". */
    private static JsonObject refresh(JsonObject b) {
        String refreshToken = str(b, "refreshToken");
        for (JsonObject s : all("sessions")) {
            if (refreshToken != null && refreshToken.equals(str(s, "refreshToken"))) {
                JsonObject u = find("users", str(s, "_user"));
                String group = b.has("group") ? str(b, "group") : str(s, "group");
                if (group != null && !has(u.getAsJsonArray("_companies"), group)) {
                    throw fail(403, 403, "You don't drive for this company");
                }
                return newSession(u, group, refreshToken);
            }
        }
        throw fail(401, 401, "Your session has expired; please log in again");
    }

    private static JsonObject newSession(JsonObject u, String group, String refreshToken) {
        JsonObject s = new JsonObject();
        s.addProperty("accessToken", UUID.randomUUID().toString());
        s.addProperty("refreshToken", refreshToken);
        s.addProperty("expiresAt", date(System.currentTimeMillis() + 1000L * integer(sState, "accessTokenSeconds")));
        s.addProperty("group", group);
        s.addProperty("_user", id(u));
        arr("sessions").add(s);
        return sessionOut(s);
    }

    private static JsonObject sessionOut(JsonObject s) {
        JsonObject o = out(s).getAsJsonObject();
        o.add("user", out(find("users", str(s, "_user"))));
        return o;
    }

    private static JsonObject updateSession(JsonObject b) {
        sUser.add("_pushToken", b.get("pushToken"));
        return sessionOut(sSession);
    }

    /** Ends the whole login: every access token issued for this refresh token. */
    private static JsonObject logout() {
        for (Iterator<JsonElement> it = arr("sessions").iterator(); it.hasNext(); ) {
            if (str(sSession, "refreshToken").equals(str(it.next().getAsJsonObject(), "refreshToken"))) it.remove();
        }
        return new JsonObject();
    }

    private static JsonElement updateUser(JsonObject b) {
        String email = str(b, "email");
        if (email != null && !email.equalsIgnoreCase(str(sUser, "email"))) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, 400, "Invalid email address");
            if (userByEmail(email) != null) throw fail(409, 409, "An account with this email already exists");
            sUser.addProperty("email", email);
        }
        for (String key : new String[]{"firstName", "lastName"}) {
            if (!empty(str(b, key))) sUser.addProperty(key, str(b, key));
        }
        if (str(b, "phone") != null && !str(b, "phone").equals(str(sUser, "phone"))) phone(sUser, str(b, "phone"));
        return out(sUser);
    }

    private static void phone(JsonObject u, String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phone, "US");
            if (!util.isValidNumber(number)) throw fail(400, 400, "Invalid phone number");
            u.addProperty("phone", util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
            u.addProperty("phoneFormatted", util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            u.addProperty("phoneCountryCode", util.getRegionCodeForNumber(number));
        } catch (NumberParseException e) {
            throw fail(400, 400, "Invalid phone number");
        }
    }

    private static JsonElement userPhoto(JsonObject b) {
        sUser.addProperty("photo", upload(b, null));
        return out(sUser);
    }

    private static JsonElement changePassword(JsonObject b) {
        if (!str(sUser, "_password").equals(str(b, "oldPassword"))) throw fail(400, 400, "The current password is wrong");
        if (str(b, "newPassword") == null || str(b, "newPassword").length() < 6) {
            throw fail(400, 400, "The new password needs at least 6 characters");
        }
        sUser.addProperty("_password", str(b, "newPassword"));
        return out(sUser);
    }

    /** Ratings the user received, newest first (0-10). */
    private static JsonArray ratings(String userId) {
        JsonArray list = new JsonArray();
        for (JsonObject r : all("ratings")) {
            if (userId.equals(str(r, "_user"))) list.add(out(r));
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) newestFirst.add(list.get(i));
        return newestFirst;
    }

    // ---- companies and vehicles

    private static JsonArray companies() {
        JsonArray list = new JsonArray();
        for (JsonElement id : sUser.getAsJsonArray("_companies")) list.add(out(find("companies", id.getAsString())));
        return list;
    }

    /** The caller's vehicle, or a fleet vehicle of one of the caller's companies; else 404. */
    private static JsonObject vehicle(String id, boolean own) {
        JsonObject v = find("vehicles", id);
        boolean mine = v != null && id(sUser).equals(str(v, "user"));
        if (v == null || !mine && (own || !has(sUser.getAsJsonArray("_companies"), str(v, "company")))) {
            throw fail(404, 404, "No such vehicle");
        }
        return v;
    }

    /** ?type=personal|fleet&search=&skip=&limit=; the fleet is the session company's, or all of the caller's. */
    private static JsonArray vehicles(Map<String, String> q) {
        boolean personal = "personal".equals(q.get("type"));
        String search = q.containsKey("search") ? q.get("search").toLowerCase(Locale.ROOT) : "";
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : all("vehicles")) {
            boolean take = personal ? id(sUser).equals(str(v, "user")) : str(v, "user") == null
                    && (str(sSession, "group") != null ? str(sSession, "group").equals(str(v, "company"))
                    : has(sUser.getAsJsonArray("_companies"), str(v, "company")));
            String text = (str(v, "year") + " " + str(v, "make") + " " + str(v, "model") + " " + str(v, "color") + " "
                    + str(v, "licensePlate") + " " + str(v, "vehicleNumber") + " " + str(v, "type")).toLowerCase(Locale.ROOT);
            if (take && text.contains(search)) list.add(v);
        }
        return page(list, q.containsKey("skip") ? Integer.parseInt(q.get("skip")) : 0,
                q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20);
    }

    private static JsonElement createVehicle(JsonObject b) {
        for (String key : new String[]{"make", "model", "year", "color", "licensePlate", "type"}) {
            if (empty(str(b, key))) throw fail(400, 400, "The vehicle's " + key + " is missing");
        }
        if (integer(b, "seats") < 1) throw fail(400, 400, "The vehicle needs at least one seat");
        JsonObject v = new JsonObject();
        v.addProperty("id", newId("v"));
        for (String key : new String[]{"make", "model", "year", "color", "licensePlate", "type", "seats", "luxury", "taxi", "wav"}) {
            v.add(key, b.get(key));
        }
        v.addProperty("user", id(sUser));
        v.addProperty("approvalStatus", PENDING);
        arr("vehicles").add(v);
        return out(v);
    }

    private static JsonElement vehiclePhoto(String id, JsonObject b) {
        JsonObject v = vehicle(id, true);
        v.addProperty("photo", upload(b, null));
        return out(v);
    }

    private static JsonObject deleteVehicle(String id) {
        arr("vehicles").remove(vehicle(id, true));
        return new JsonObject();
    }

    // ---- drive sessions

    private static JsonObject activeSession() {
        JsonObject found = null;
        for (JsonObject ds : all("driveSessions")) {
            if (id(sUser).equals(str(ds, "_user")) && integer(ds, "active") == 1) found = ds;
        }
        return found;
    }

    /** {company, vehicle, location:"lat,lng"}: ends any earlier session and opens an online one. */
    private static JsonElement goOnline(JsonObject b) {
        JsonObject company = find("companies", str(b, "company"));
        if (company == null || !has(sUser.getAsJsonArray("_companies"), str(b, "company"))) {
            throw fail(403, 403, "Choose a company you drive for");
        }
        if (empty(str(b, "vehicle"))) throw fail(400, 400, "Choose a vehicle");
        JsonObject v = vehicle(str(b, "vehicle"), false);
        if (str(v, "user") == null ? !str(b, "company").equals(str(v, "company"))
                : !company.getAsJsonObject("companySettings").getAsJsonObject("driverPermissions").get("canUseDriverVehicles").getAsBoolean()) {
            throw fail(403, 403, company.get("name").getAsString() + " doesn't allow this vehicle");
        }
        if (integer(v, "approvalStatus") == 3) throw fail(400, 400, "This vehicle was rejected");
        String[] loc = str(b, "location").split(",");
        goOffline();
        JsonObject ds = new JsonObject();
        ds.addProperty("id", newId("ds"));
        ds.addProperty("active", 1);
        ds.add("permissions", company.get("_permissions").deepCopy());
        ds.add("currentLoc", list(Double.parseDouble(loc[0].trim()), Double.parseDouble(loc[1].trim())));
        ds.addProperty("company", str(b, "company"));
        ds.addProperty("vehicle", id(v));
        ds.addProperty("startTime", date(System.currentTimeMillis()));
        ds.addProperty("_user", id(sUser));
        arr("driveSessions").add(ds);
        return out(ds);
    }

    private static JsonObject goOffline() {
        JsonObject ds = activeSession();
        if (ds != null) {
            ds.addProperty("active", 0);
            ds.addProperty("endTime", date(System.currentTimeMillis()));
        }
        return new JsonObject();
    }

    private static JsonElement driveSession() {
        JsonObject ds = activeSession();
        if (ds == null) throw fail(409, 4001, "You have no active drive session");
        return out(ds);
    }

    /** {location:[lat,lng], bearing, speed}. */
    private static JsonObject updateLocation(JsonObject b) {
        JsonObject ds = activeSession();
        if (ds == null) throw fail(409, 4003, "You have been set offline");
        JsonArray loc = b.getAsJsonArray("location");
        ds.add("currentLoc", list(loc.get(0).getAsDouble(), loc.get(1).getAsDouble()));
        ds.add("bearing", b.get("bearing"));
        ds.add("speed", b.get("speed"));
        ds.addProperty("locationTime", date(System.currentTimeMillis()));
        return new JsonObject();
    }

    // ---- rides

    /**
     * ?status=accepted|available|pending|future&perPage=&startId=&startTime=, sorted by
     * scheduledTime then id; a page starts after startId (or after startTime when the id is gone).
     */
    private static JsonArray driverRides(String dsId, Map<String, String> q) {
        JsonObject ds = find("driveSessions", dsId);
        if (ds == null || !id(sUser).equals(str(ds, "_user"))) throw fail(404, 404, "No such drive session");
        if (integer(ds, "active") != 1) throw fail(409, 4002, "You are offline");
        String status = String.valueOf(q.get("status"));
        long now = System.currentTimeMillis();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : all("rides")) {
            boolean open = "Pending".equals(str(r, "status")) && driverOf(r) == null && str(ds, "company").equals(str(r, "_company"));
            boolean take;
            switch (status) {
                case "accepted":
                    take = id(sUser).equals(driverOf(r)) && (!finished(r) || dsId.equals(str(r, "_driveSession")));
                    break;
                case "available":
                    take = open;
                    break;
                case "future":
                    take = open && time(str(r, "scheduledTime")) > now + 60000L * integer(sState, "futureMinutes");
                    break;
                case "pending":
                    take = open && offerTo(r) != null;
                    break;
                default:
                    throw fail(400, 400, "Unknown ride status " + status);
            }
            if (take) list.add(r);
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject r1, JsonObject r2) {
                int byTime = Long.compare(time(str(r1, "scheduledTime")), time(str(r2, "scheduledTime")));
                return byTime != 0 ? byTime : str(r1, "id").compareTo(str(r2, "id"));
            }
        });
        int skip = 0;
        for (int i = 0; i < list.size(); i++) {
            if (q.containsKey("startId") && q.get("startId").equals(id(list.get(i)))) skip = i + 1;
        }
        if (skip == 0 && q.containsKey("startTime")) {
            while (skip < list.size() && time(str(list.get(skip), "scheduledTime")) <= time(q.get("startTime"))) skip++;
        }
        JsonArray page = new JsonArray();
        for (int i = skip; i < list.size() && page.size() < (q.containsKey("perPage") ? Integer.parseInt(q.get("perPage")) : 20); i++) {
            page.add(rideOut(list.get(i)));
        }
        return page;
    }

    /** The caller's ride, or an unclaimed one of a company the caller drives for. */
    private static JsonObject ride(String id) {
        JsonObject r = find("rides", id);
        if (r == null || !id(sUser).equals(driverOf(r)) && (driverOf(r) != null || !has(sUser.getAsJsonArray("_companies"), str(r, "_company")))) {
            throw fail(404, 404, "No such ride");
        }
        return rideOut(r);
    }

    private static JsonObject myRide(String id) {
        JsonObject r = find("rides", id);
        if (r == null || !id(sUser).equals(driverOf(r))) throw fail(404, 404, "No such ride");
        return r;
    }

    private static JsonObject fulfil(String id) {
        JsonObject ds = activeSession();
        if (ds == null) throw fail(409, 4002, "You are offline");
        JsonObject r = find("rides", id);
        if (r == null) throw fail(404, 404, "No such ride");
        if (id(sUser).equals(driverOf(r))) return rideOut(r);
        if (!str(ds, "company").equals(str(r, "_company"))) throw fail(403, 403, "This ride belongs to another company");
        if (driverOf(r) != null || !"Pending".equals(str(r, "status"))) throw fail(409, 4007, "This ride is no longer available");
        JsonObject chat = new JsonObject();
        chat.add("messages", new JsonArray());
        chat.addProperty("driverChatUnread", 0);
        JsonObject driver = new JsonObject();
        driver.addProperty("user", id(sUser));
        driver.addProperty("vehicle", str(ds, "vehicle"));
        driver.add("chat", chat);
        r.add("acceptedDriver", driver);
        r.addProperty("status", "Accepted");
        r.addProperty("_driveSession", id(ds));
        r.add("offers", new JsonArray());
        return rideOut(r);
    }

    private static JsonObject decline(String id) {
        JsonObject r = find("rides", id);
        if (r == null) throw fail(404, 404, "No such ride");
        JsonObject offer = offerTo(r);
        if (offer != null) r.getAsJsonArray("offers").remove(offer);
        if (!has(r.getAsJsonArray("_declined"), id(sUser))) r.getAsJsonArray("_declined").add(id(sUser));
        return new JsonObject();
    }

    /**
     * {status, transaction:{paymentMethod, tolls, tip}, pricing:{baseFare, rateDistance,
     * rateDuration, ratePerPassenger}, waitingTime (s), stopCharge:{description, amount},
     * meteredFare, distance (m)}: any of them.
     */
    private static JsonObject updateRide(String id, JsonObject b) {
        JsonObject r = myRide(id);
        String status = str(b, "status");
        if (status != null && !status.equals(str(r, "status"))) step(r, status);
        boolean money = b.has("transaction") || b.has("pricing") || b.has("waitingTime") || b.has("stopCharge")
                || b.has("meteredFare") || b.has("distance");
        if (money && charged(r)) throw fail(409, 409, "This ride is already charged");
        JsonObject t = r.getAsJsonObject("transaction");
        if (b.has("transaction")) {
            JsonObject bt = b.getAsJsonObject("transaction");
            if (bt.has("paymentMethod")) t.addProperty("paymentMethod", method(r, integer(bt, "paymentMethod")));
            copyAmounts(bt, t, "tolls", "tip");
        }
        if (b.has("pricing")) copyAmounts(b.getAsJsonObject("pricing"), r.getAsJsonObject("pricing"), "baseFare", "rateDistance", "rateDuration", "ratePerPassenger");
        copyAmounts(b, r, "waitingTime", "distance");
        if (b.has("meteredFare")) copyAmounts(b, r, "meteredFare");
        if (b.has("stopCharge")) surcharge(r, null, b.getAsJsonObject("stopCharge"));
        if (!charged(r)) price(r);
        return rideOut(r);
    }

    private static void step(JsonObject r, String to) {
        String from = str(r, "status");
        if ("Cancelled".equals(from)) throw fail(409, 4007, "This ride was cancelled");
        if (!STEPS.contains(" " + from + ">" + to + " ")) throw fail(400, 400, "A ride can't go from " + from + " to " + to);
        long now = System.currentTimeMillis();
        r.addProperty("status", to);
        if (to.equals("InProgress")) {
            r.addProperty("rideStartedTime", date(now));
        } else if (!to.equals("EnRoute") && !to.equals("Arrived")) {
            r.addProperty("rideEndTime", date(now));
            if (to.equals("Completed") && num(r, "distance") == 0) r.addProperty("distance", Math.round(straight(r)));
        }
    }

    private static int method(JsonObject r, int method) {
        if (method < CASH || method > INVOICE) throw fail(400, 400, "Unknown payment method " + method);
        if (method == INVOICE && integer(r, "levelType") != CORPORATE) throw fail(400, 400, "Only corporate rides can be invoiced");
        return method;
    }

    /** {paymentMethod, ...}: by card (the rider's primary card), cash, external account or invoice. */
    private static JsonObject charge(String companyId, String id, JsonObject b) {
        JsonObject r = myRide(id);
        if (companyId != null && (!companyId.equals(str(r, "_company")) || !find("companies", companyId).getAsJsonObject("companySettings")
                .getAsJsonObject("billingSettings").getAsJsonObject("multiTransaction").get("enabled").getAsBoolean())) {
            throw fail(400, 400, "This company doesn't bill rides by company");
        }
        if (!"Completed".equals(str(r, "status"))) throw fail(400, 400, "Only a completed ride can be charged");
        if (charged(r)) throw fail(409, 409, "This ride is already charged");
        JsonObject t = r.getAsJsonObject("transaction");
        int method = method(r, b.has("paymentMethod") ? integer(b, "paymentMethod") : integer(t, "paymentMethod"));
        t.addProperty("paymentMethod", method);
        price(r);
        if (method == CREDIT) {
            JsonObject card = payByCard(str(r, "_rider"));
            if (card.get("failed").getAsBoolean()) {
                t.addProperty("status", FAILED);
                throw fail(402, 2102, "The card ending in " + str(card, "lastFour") + " was declined. The fare is now overdue: add or choose another card.");
            }
        }
        t.addProperty("status", method == CREDIT || method == CASH ? COMPLETE : PENDING);
        t.add("commissions", commissions(r));
        return rideOut(r);
    }

    /** Charges the rider's primary card: it comes back with failed set when declined. */
    private static JsonObject payByCard(String riderId) {
        JsonObject card = null;
        for (JsonObject c : all("cards")) {
            if (riderId != null && riderId.equals(str(c, "_user")) && c.get("primary").getAsBoolean()) card = c;
        }
        if (card == null) throw fail(402, 2104, "The rider has no card on file");
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (integer(card, "expirationYear") * 12 + integer(card, "expirationMonth") < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw fail(402, 2105, "The card ending in " + str(card, "lastFour") + " has expired");
        }
        boolean declined = str(card, "lastFour").equals(str(sState, "declineLastFour"));
        card.addProperty("failed", declined);
        card.addProperty("failedReason", declined ? "Your card was declined." : null);
        return card;
    }

    private static JsonArray commissions(JsonObject r) {
        JsonArray list = new JsonArray();
        JsonObject rate = find("companies", str(r, "_company")).getAsJsonObject("_commission");
        if (rate != null) {
            JsonObject totals = new JsonObject();
            totals.addProperty("total", integer(r.getAsJsonObject("transaction"), "amount") * integer(rate, "percent") / 100);
            JsonObject commission = new JsonObject();
            commission.add("rate", rate.deepCopy());
            commission.add("totals", totals);
            list.add(commission);
        }
        return list;
    }

    private static JsonObject tip(String id, JsonObject b) {
        JsonObject r = myRide(id);
        if (charged(r)) throw fail(409, 409, "This ride is already charged");
        if (integer(b, "tip") < 0 || integer(b, "tip") > 99999) throw fail(400, 400, "Invalid tip");
        r.getAsJsonObject("transaction").addProperty("tip", integer(b, "tip"));
        price(r);
        return rideOut(r);
    }

    private static JsonObject signature(String id, JsonObject b) {
        myRide(id).addProperty("_signature", upload(b, id));
        return new JsonObject();
    }

    private static JsonObject rateRider(String id, JsonObject b) {
        JsonObject r = myRide(id);
        if (!"Completed".equals(str(r, "status"))) throw fail(400, 400, "Only a completed ride can be rated");
        if (r.get("ratedByDriver").getAsBoolean()) throw fail(409, 409, "This ride is already rated");
        if (integer(b, "rating") < 0 || integer(b, "rating") > 10) throw fail(400, 400, "The rating goes from 0 to 10");
        JsonObject rating = new JsonObject();
        rating.addProperty("id", newId("rt"));
        rating.addProperty("_user", str(r, "_rider"));
        rating.addProperty("_ride", id);
        rating.addProperty("name", str(sUser, "firstName") + " " + str(sUser, "lastName").charAt(0) + ".");
        rating.addProperty("message", str(b, "message"));
        rating.addProperty("rating", integer(b, "rating"));
        arr("ratings").add(rating);
        r.addProperty("ratedByDriver", true);
        return new JsonObject();
    }

    /** ?skip=&limit=: the caller's finished rides, latest first. */
    private static JsonObject history(Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : all("rides")) {
            if (id(sUser).equals(driverOf(r)) && " Completed Cancelled NoShow ".contains(" " + str(r, "status") + " ")) list.add(r);
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject r1, JsonObject r2) {
                return Long.compare(time(str(r2, "rideEndTime")), time(str(r1, "rideEndTime")));
            }
        });
        JsonArray page = page(list, q.containsKey("skip") ? Integer.parseInt(q.get("skip")) : 0,
                q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20);
        for (JsonElement r : page) r.getAsJsonObject().remove("acceptedDriver");
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("total", list.size());
        wrapper.add("list", page);
        return wrapper;
    }

    private static List<JsonObject> failed(String userId) {
        if (find("users", userId) == null) throw fail(404, 404, "No such user");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : all("rides")) {
            if (userId.equals(str(r, "_rider")) && integer(r.getAsJsonObject("transaction"), "status") == FAILED) list.add(r);
        }
        return list;
    }

    private static JsonArray failedRides(String userId) {
        JsonArray list = new JsonArray();
        for (JsonObject r : failed(userId)) list.add(rideOut(r));
        return list;
    }

    /** Charges every overdue ride of the rider to the primary card. */
    private static JsonObject reconcile(String userId) {
        List<JsonObject> rides = failed(userId);
        if (!rides.isEmpty()) {
            JsonObject card = payByCard(userId);
            if (card.get("failed").getAsBoolean()) {
                throw fail(402, 2115, "The card ending in " + str(card, "lastFour") + " was declined; the overdue rides are still unpaid");
            }
        }
        for (JsonObject r : rides) {
            r.getAsJsonObject("transaction").addProperty("status", COMPLETE);
            r.getAsJsonObject("transaction").add("commissions", commissions(r));
        }
        return new JsonObject();
    }

    // ---- surcharges

    private static JsonObject editable(String rideId) {
        JsonObject r = myRide(rideId);
        if (charged(r)) throw fail(409, 409, "This ride is already charged");
        return r;
    }

    private static JsonObject surchargeOf(JsonObject r, String id) {
        for (JsonElement s : r.getAsJsonArray("_surcharges")) {
            if (id.equals(str(s.getAsJsonObject(), "id"))) return s.getAsJsonObject();
        }
        throw fail(404, 404, "No such surcharge");
    }

    /** Adds (s null) or changes a surcharge from {description, amount} and reprices the ride. */
    private static JsonElement surcharge(JsonObject r, JsonObject s, JsonObject b) {
        if (empty(str(b, "description")) || integer(b, "amount") < 0) throw fail(400, 400, "A surcharge needs a description and an amount");
        if (s == null) {
            s = new JsonObject();
            s.addProperty("id", newId("s"));
            s.addProperty("driverEditable", true);
            s.addProperty("serviceLevelSurcharge", false);
            r.getAsJsonArray("_surcharges").add(s);
        }
        s.addProperty("description", str(b, "description"));
        s.addProperty("amount", integer(b, "amount"));
        price(r);
        return out(s);
    }

    private static JsonElement createSurcharge(String rideId, JsonObject b) {
        return surcharge(editable(rideId), null, b);
    }

    private static JsonElement updateSurcharge(String rideId, String id, JsonObject b) {
        JsonObject r = editable(rideId);
        return surcharge(r, surchargeOf(r, id), b);
    }

    private static JsonElement deleteSurcharge(String rideId, String id) {
        JsonObject r = editable(rideId);
        JsonObject s = surchargeOf(r, id);
        r.getAsJsonArray("_surcharges").remove(s);
        price(r);
        return out(s);
    }

    // ---- chat

    private static JsonElement chat(String rideId) {
        JsonObject chat = myRide(rideId).getAsJsonObject("acceptedDriver").getAsJsonObject("chat");
        chat.addProperty("driverChatUnread", 0);
        return out(chat);
    }

    /** {message} from the caller, the ride's driver or its rider; the driver's unread count grows for the rider's. */
    private static JsonElement message(JsonObject r, JsonObject b) {
        if (empty(str(b, "message"))) throw fail(400, 400, "The message is empty");
        if (r.get("acceptedDriver") == null || r.get("acceptedDriver").isJsonNull()) throw fail(400, 400, "No driver has this ride yet");
        JsonObject chat = r.getAsJsonObject("acceptedDriver").getAsJsonObject("chat");
        JsonObject m = new JsonObject();
        m.addProperty("user", id(sUser));
        m.addProperty("message", str(b, "message"));
        m.addProperty("date", date(System.currentTimeMillis()));
        chat.getAsJsonArray("messages").add(m);
        if (!id(sUser).equals(driverOf(r))) chat.addProperty("driverChatUnread", integer(chat, "driverChatUnread") + 1);
        return out(chat);
    }

    // ---- cards (of a rider)

    private static JsonArray cards(String userId) {
        if (find("users", userId) == null) throw fail(404, 404, "No such user");
        JsonArray primary = new JsonArray(), others = new JsonArray();
        for (JsonObject c : all("cards")) {
            if (userId.equals(str(c, "_user"))) (c.get("primary").getAsBoolean() ? primary : others).add(out(c));
        }
        primary.addAll(others);
        return primary;
    }

    private static JsonObject card(String userId, String cardId) {
        JsonObject c = find("cards", cardId);
        if (c == null || !userId.equals(str(c, "_user"))) throw fail(404, 404, "No such card");
        return c;
    }

    /**
     * {token: "tok_<last4>_<expMonth>_<expYear>_<brand>", label}; the card becomes primary when the
     * rider has no primary card or the primary card was declined.
     */
    private static JsonElement createCard(String userId, JsonObject b) {
        JsonArray cards = cards(userId);
        JsonObject first = cards.size() == 0 ? null : find("cards", str(cards.get(0).getAsJsonObject(), "id"));
        boolean primary = first == null || !first.get("primary").getAsBoolean() || first.get("failed").getAsBoolean();
        String[] t = String.valueOf(str(b, "token")).split("_", 5);
        if (t.length != 5 || !t[0].equals("tok") || !t[1].matches("\\d{4}") || !t[2].matches("\\d{1,2}") || !t[3].matches("\\d{4}")) {
            throw fail(400, 2105, "The card could not be read");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", newId("card"));
        c.addProperty("_user", userId);
        c.addProperty("brand", t[4]);
        c.addProperty("lastFour", t[1]);
        c.addProperty("expirationMonth", Integer.parseInt(t[2]));
        c.addProperty("expirationYear", Integer.parseInt(t[3]));
        if (primary && first != null) first.addProperty("primary", false);
        c.addProperty("primary", primary);
        c.addProperty("label", str(b, "label"));
        c.addProperty("failed", false);
        arr("cards").add(c);
        return out(c);
    }

    private static JsonArray setPrimaryCard(String userId, String cardId) {
        JsonObject card = card(userId, cardId);
        if (card.get("failed").getAsBoolean()) throw fail(402, 2103, "A declined card can't be the primary card");
        for (JsonObject c : all("cards")) {
            if (userId.equals(str(c, "_user"))) c.addProperty("primary", c == card);
        }
        return cards(userId);
    }

    private static JsonObject deleteCard(String userId, String cardId) {
        JsonObject card = card(userId, cardId);
        arr("cards").remove(card);
        for (JsonObject c : all("cards")) {
            if (card.get("primary").getAsBoolean() && userId.equals(str(c, "_user"))) {
                c.addProperty("primary", true);
                break;
            }
        }
        return new JsonObject();
    }

    // ---- the rider's side

    private static JsonObject requestRide(JsonObject b) {
        JsonObject company = find("companies", str(b, "company"));
        if (company == null) throw fail(404, 404, "No such company");
        if (!b.has("startLoc") || b.getAsJsonArray("startLoc").size() != 2) throw fail(400, 400, "The pickup location is missing");
        JsonObject r = new JsonObject();
        r.addProperty("id", newId("ride"));
        r.addProperty("_company", id(company));
        r.addProperty("_rider", id(sUser));
        r.addProperty("reservationNumber", "R-" + integer(sState, "_seq"));
        r.addProperty("scheduledTime", b.has("scheduledTime") ? str(b, "scheduledTime") : date(System.currentTimeMillis()));
        for (String key : new String[]{"type", "from", "to", "startLoc", "destLoc", "passengers", "levelType", "couponCode", "driverNotes", "extras"}) {
            if (b.has(key)) r.add(key, b.get(key));
        }
        if (b.has("serviceLevel")) {
            r.add("serviceLevel", new JsonObject());
            r.getAsJsonObject("serviceLevel").addProperty("name", str(b, "serviceLevel"));
        }
        boolean hasCard = cards(id(sUser)).size() > 0;
        JsonObject t = new JsonObject();
        t.addProperty("paymentMethod", b.has("paymentMethod") ? integer(b, "paymentMethod") : hasCard ? CREDIT : CASH);
        r.add("transaction", t);
        prepare(r);
        arr("rides").add(r);
        if (time(str(r, "scheduledTime")) <= System.currentTimeMillis() + 60000L * integer(sState, "futureMinutes")) offer(r);
        return rideOut(r);
    }

    /** Offers the ride to the company's latest online driver who hasn't declined it. */
    private static void offer(JsonObject r) {
        JsonObject to = null;
        for (JsonObject ds : all("driveSessions")) {
            if (integer(ds, "active") == 1 && str(r, "_company").equals(str(ds, "company"))
                    && !has(r.getAsJsonArray("_declined"), str(ds, "_user"))) to = ds;
        }
        if (to != null) {
            JsonObject offer = new JsonObject();
            offer.addProperty("autoAssignExpireTime", date(System.currentTimeMillis() + 1000L * integer(sState, "offerSeconds")));
            offer.addProperty("_driver", str(to, "_user"));
            r.getAsJsonArray("offers").add(offer);
        }
    }

    private static JsonObject riderRide(String id) {
        JsonObject r = find("rides", id);
        if (r == null || !id(sUser).equals(str(r, "_rider"))) throw fail(404, 404, "No such ride");
        return r;
    }

    private static JsonObject cancelRide(String id) {
        JsonObject r = riderRide(id);
        if (!" Pending Accepted EnRoute Arrived ".contains(" " + str(r, "status") + " ")) {
            throw fail(400, 400, "A ride that is " + str(r, "status") + " can't be cancelled");
        }
        r.addProperty("status", "Cancelled");
        r.addProperty("rideEndTime", date(System.currentTimeMillis()));
        r.add("offers", new JsonArray());
        return rideOut(r);
    }

    // ---- rides: shape and price

    /** Fills a seeded or requested ride from rideDefaults and its company's pricing, then prices it. */
    private static void prepare(JsonObject r) {
        if (!r.has("pricing")) r.add("pricing", find("companies", str(r, "_company")).get("_pricing").deepCopy());
        merge(r, sState.getAsJsonObject("rideDefaults"));
        price(r);
        if (charged(r)) r.getAsJsonObject("transaction").add("commissions", commissions(r));
    }

    private static void merge(JsonObject target, JsonObject defaults) {
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            if (!target.has(e.getKey())) target.add(e.getKey(), e.getValue().deepCopy());
            else if (e.getValue().isJsonObject()) merge(target.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
        }
    }

    /**
     * subtotal = meteredFare, or baseFare + rateDistance per km (unit 1) or mile + rateDuration
     * per minute (ride time, or the distance at citySpeedKmh) + ratePerPassenger per extra
     * passenger; waiting = rateDuration per waiting minute; surcharge = the ride's surcharges;
     * amount = all of them + tolls + tip + tax + fee - discount.
     */
    private static void price(JsonObject r) {
        JsonObject p = r.getAsJsonObject("pricing"), t = r.getAsJsonObject("transaction");
        double meters = num(r, "distance") > 0 ? num(r, "distance") : straight(r);
        long start = time(str(r, "rideStartedTime")), end = time(str(r, "rideEndTime"));
        double minutes = start > 0 && end > start ? (end - start) / 60000.0 : meters / (num(sState, "citySpeedKmh") * 1000 / 60);
        int subtotal = r.has("meteredFare") ? integer(r, "meteredFare") : integer(p, "baseFare")
                + (int) Math.round(integer(p, "rateDistance") * meters / (integer(p, "rateDistanceUnit") == 1 ? 1000 : 1609.344))
                + (int) Math.round(integer(p, "rateDuration") * minutes)
                + integer(p, "ratePerPassenger") * Math.max(0, integer(r, "passengers") - 1);
        int surcharge = 0;
        for (JsonElement s : r.getAsJsonArray("_surcharges")) surcharge += integer(s.getAsJsonObject(), "amount");
        int waiting = (int) Math.round(integer(p, "rateDuration") * integer(r, "waitingTime") / 60.0);
        t.addProperty("subtotal", subtotal);
        t.addProperty("surcharge", surcharge);
        t.addProperty("waiting", waiting);
        t.addProperty("amount", Math.max(0, subtotal + surcharge + waiting + integer(t, "tolls") + integer(t, "tip")
                + integer(t, "tax") + integer(t, "fee") - integer(t, "discount")));
    }

    private static JsonObject rideOut(JsonObject r) {
        JsonObject o = out(r).getAsJsonObject();
        o.add("rider", str(r, "_rider") == null ? null : out(find("users", str(r, "_rider"))));
        JsonArray offers = new JsonArray();
        JsonObject offer = offerTo(r);
        if (offer != null) offers.add(out(offer));
        o.add("offers", offers);
        return o;
    }

    /** The caller's live (unexpired) offer of the ride, if any. */
    private static JsonObject offerTo(JsonObject r) {
        for (JsonElement e : r.getAsJsonArray("offers")) {
            JsonObject offer = e.getAsJsonObject();
            if (sUser != null && id(sUser).equals(str(offer, "_driver"))
                    && time(str(offer, "autoAssignExpireTime")) > System.currentTimeMillis()) return offer;
        }
        return null;
    }

    private static String driverOf(JsonObject r) {
        JsonElement d = r.get("acceptedDriver");
        return d == null || d.isJsonNull() ? null : str(d.getAsJsonObject(), "user");
    }

    private static boolean charged(JsonObject r) {
        int status = integer(r.getAsJsonObject("transaction"), "status");
        return status >= COMPLETE && status < FAILED;
    }

    private static boolean finished(JsonObject r) {
        String status = str(r, "status");
        return "Cancelled".equals(status) || "NoShow".equals(status)
                || "Completed".equals(status) && integer(r.getAsJsonObject("transaction"), "status") != 0;
    }

    // ---- directions

    /** ?origin=lat,lng&destination=lat,lng in Google Directions' form, along the straight line. */
    private static JsonObject directions(Map<String, String> q) {
        // Unlike the Google Directions API, which routes along roads and requires a key, this stub
        // reads only origin and destination and ignores every other parameter, the key included. A
        // missing or malformed origin or destination ends as an HTTP 400 error body, where the
        // real service answers with a status such as INVALID_REQUEST.
        double[] a = latLng(q.get("origin")), b = latLng(q.get("destination"));
        double meters = haversine(a, b);
        // The real service times a route from road speeds and traffic; here it is the straight
        // distance at the state's citySpeedKmh, so 2400 m at 30 km/h gives 288 s.
        long seconds = Math.round(meters / (num(sState, "citySpeedKmh") / 3.6));
        StringBuilder points = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        // The polyline is 11 evenly spaced points on the straight line between the ends, where the
        // real overview polyline follows the roads.
        for (int i = 0; i <= 10; i++) {
            long lat = Math.round((a[0] + (b[0] - a[0]) * i / 10) * 1e5), lng = Math.round((a[1] + (b[1] - a[1]) * i / 10) * 1e5);
            encode(lat - lastLat, points);
            encode(lng - lastLng, points);
            lastLat = lat;
            lastLng = lng;
        }
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JsonObject leg = new JsonObject();
        // The distance and duration texts are always English and metric, whatever language or
        // units the real API would honour.
        leg.add("distance", textValue(meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.US, "%.1f km", meters / 1000), Math.round(meters)));
        leg.add("duration", textValue(minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : minutes / 60 + (minutes < 120 ? " hour " : " hours ") + minutes % 60 + " mins", seconds));
        // The real API reverse-geocodes the leg's ends; here only a seeded place or ride stop
        // within 100 m gives a name, else the raw coordinates.
        leg.addProperty("start_address", address(a));
        leg.addProperty("end_address", address(b));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", points.toString());
        // The route carries no steps, bounds or summary, which the real service includes.
        JsonObject route = new JsonObject();
        route.add("overview_polyline", polyline);
        route.add("legs", new JsonArray());
        route.getAsJsonArray("legs").add(leg);
        JsonObject answer = new JsonObject();
        // The status is always OK with exactly one route of one leg; the real service can answer
        // ZERO_RESULTS or other statuses, and several routes when alternatives are asked for.
        answer.addProperty("status", "OK");
        answer.add("routes", new JsonArray());
        answer.getAsJsonArray("routes").add(route);
        return answer;
    }

    private static void encode(long value, StringBuilder sb) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    /** The name of a seeded place or ride stop within 100 m, else "lat,lng". */
    private static String address(double[] p) {
        for (JsonObject place : all("places")) {
            if (haversine(p, loc(place.get("loc"))) < 100) return str(place, "name");
        }
        for (JsonObject r : all("rides")) {
            if (r.has("startLoc") && haversine(p, loc(r.get("startLoc"))) < 100) return str(r, "from");
            if (r.has("destLoc") && haversine(p, loc(r.get("destLoc"))) < 100) return str(r, "to");
        }
        return String.format(Locale.US, "%.5f,%.5f", p[0], p[1]);
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static double[] loc(JsonElement list) {
        return new double[]{list.getAsJsonArray().get(0).getAsDouble(), list.getAsJsonArray().get(1).getAsDouble()};
    }

    private static double straight(JsonObject r) {
        JsonElement a = r.get("startLoc"), b = r.get("destLoc");
        return a == null || b == null || a.isJsonNull() || b.isJsonNull() || b.getAsJsonArray().size() != 2 ? 0 : haversine(loc(a), loc(b));
    }

    private static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- JSON helpers

    /** A copy without the server's own "_" keys. */
    private static JsonElement out(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(out(x));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
            if (!m.getKey().startsWith("_")) o.add(m.getKey(), out(m.getValue()));
        }
        return o;
    }

    private static JsonObject error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", message);
        return o;
    }

    private static JsonArray arr(String name) {
        return sState.getAsJsonArray(name);
    }

    private static List<JsonObject> all(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(name)) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonObject find(String collection, String id) {
        for (JsonObject o : all(collection)) {
            if (id != null && id.equals(str(o, "id"))) return o;
        }
        return null;
    }

    private static JsonObject userByEmail(String email) {
        for (JsonObject u : all("users")) {
            if (email != null && email.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    private static JsonArray page(List<JsonObject> list, int skip, int limit) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, skip); i < list.size() && page.size() < limit; i++) page.add(rideOrPlain(list.get(i)));
        return page;
    }

    private static JsonElement rideOrPlain(JsonObject o) {
        return o.has("transaction") ? rideOut(o) : out(o);
    }

    private static JsonArray list(double lat, double lng) {
        JsonArray a = new JsonArray();
        a.add(lat);
        a.add(lng);
        return a;
    }

    private static boolean has(JsonArray array, String value) {
        return array != null && value != null && array.contains(new JsonPrimitive(value));
    }

    private static String id(JsonObject o) {
        return str(o, "id");
    }

    private static String newId(String prefix) {
        int seq = integer(sState, "_seq") + 1;
        sState.addProperty("_seq", seq);
        return prefix + "-" + seq;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    /** Copies the named non-negative ints that b has into target. */
    private static void copyAmounts(JsonObject b, JsonObject target, String... keys) {
        for (String key : keys) {
            if (!b.has(key)) continue;
            if (num(b, key) < 0) throw fail(400, 400, key + " can't be negative");
            target.addProperty(key, (int) Math.round(num(b, key)));
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String date(long millis) {
        return format().format(new Date(millis));
    }

    /** Milliseconds of a date string, 0 for none. */
    private static long time(String date) {
        try {
            return date == null ? 0 : format().parse(date).getTime();
        } catch (ParseException e) {
            throw fail(400, 400, "Invalid date " + date);
        }
    }

    /** Turns seed strings "now", "now+N" and "now-N" (minutes) into dates. */
    private static void dates(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) dates(x);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                JsonElement v = m.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("now")) {
                    String offset = v.getAsString().substring(3);
                    m.setValue(new JsonPrimitive(date(System.currentTimeMillis() + 60000L * (offset.isEmpty() ? 0 : Long.parseLong(offset)))));
                } else {
                    dates(v);
                }
            }
        }
    }

    private static ApiError fail(int http, int code, String message) {
        return new ApiError(http, code, message);
    }

    /** An error answer: the HTTP code and the app's status code with its message. */
    private static final class ApiError extends RuntimeException {
        final int mHttp;
        final int mCode;

        ApiError(int http, int code, String message) {
            super(message);
            mHttp = http;
            mCode = code;
        }
    }
}
