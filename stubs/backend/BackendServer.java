// Stand-in for the app's backend (the IbabyWebService paths of WebParams), which can't be had here.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the paths the app posts to from in-memory state seeded from a JSON data file. Answers are
 * {"status": 0 | 1 | 10, "content": ...}: 1 for a refused request, 10 for a token other than the
 * doctor's last login token. A GET of a stored file's path returns its bytes.
 */
public class BackendServer {
    private static final String APP = "/IbabyWebService/3";

    static class Doctor { int docid, role; String username, phone, password, realname, qualification, updatetime, icon, token; }
    static class Patient { int userid, age, exclusive, clinic, docid; String realname, period, icon; }
    static class Message { String from, time, content; int docid, type; }
    static class Dialog { int userid, docid; List<Message> messages; }
    static class Feedback { int userid, role; String suggest, createtime, reply, replytime; }
    static class Data { List<Doctor> doctors; List<Patient> patients; List<Dialog> dialogs; List<Feedback> feedback; Map<String, String> files; }

    private static class Refused extends RuntimeException {
        final int status;
        Refused(int status) { this.status = status; }
    }

    private final Gson gson = new Gson();
    private final String dataFile;
    private final HttpServer server;
    private Data data;
    private Map<String, byte[]> files;
    private Map<String, List<Map<String, String>>> requests;
    private int uploads;

    private BackendServer(int port, String dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendServer start(int port, String dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/backend/data.json");
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the seed state from the data file; uploads, tokens and the request record start empty. */
    public synchronized void reset() {
        try {
            data = gson.fromJson(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files = new HashMap<>();
        for (Map.Entry<String, String> file : data.files.entrySet()) {
            files.put(file.getKey(), Base64.getDecoder().decode(file.getValue()));
        }
        requests = new HashMap<>();
        uploads = 0;
    }

    /** The form fields (and the "token" header under "token") of each request to this path, in order. */
    public synchronized List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = files.get(path);
            send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        String stored = null;
        if (path.equals("/IbabyWebService/File/Upload")) {
            stored = store(body, exchange.getRequestHeaders().getFirst("Content-Type"), form);
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                // A name with no value (a null value in the app's form) counts as an empty value.
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        Map<String, String> record = new LinkedHashMap<>(form);
        if (token != null) {
            record.put("token", token);
        }
        requests.computeIfAbsent(path, k -> new ArrayList<>()).add(record);

        JsonObject answer = new JsonObject();
        try {
            Object content = answer(path, form, token, stored, exchange.getRequestHeaders().getFirst("Host"));
            if (content == UNKNOWN) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }
            answer.addProperty("status", 0);
            answer.add("content", content instanceof JsonElement ? (JsonElement) content : gson.toJsonTree(content));
        } catch (Refused e) {
            answer.addProperty("status", e.status);
        } catch (NumberFormatException e) {
            answer.addProperty("status", 1);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=utf-8");
    }

    private static final Object UNKNOWN = new Object();

    private Object answer(String path, Map<String, String> form, String token, String stored, String host) {
        switch (path) {
            case APP + "/Doctor/Login": {
                String name = field(form, "docname");
                for (Doctor d : data.doctors) {
                    if ((name.equals(d.username) || name.equals(d.phone)) && field(form, "password").equals(d.password)) {
                        d.token = UUID.randomUUID().toString().replace("-", "");
                        return account(d);
                    }
                }
                throw new Refused(1);
            }
            case APP + "/Doctor/Info":
                return account(doctor(form));
            case APP + "/Doctor/UpdateInfo":
                doctor(form).realname = field(form, "realname");
                return null;
            case APP + "/Doctor/Share": {
                Doctor d = doctor(form);
                return share("Consult " + d.realname + " online", "/resources/doctor/trunk/qr_code.html?docid=" + d.docid,
                        d.realname + " answers your questions about your child's health.", d.icon, host);
            }
            case APP + "/ShareApp/Doctor": {
                Doctor d = doctor(form);
                return share("Ask a doctor about your child", "/resources/weixin/download.html?docid=" + d.docid,
                        d.realname + " recommends this app for questions about your child's health.", d.icon, host);
            }
            case APP + "/Dialog/List/Doctor/Unreply": {
                Doctor d = checked(form, token);
                List<Dialog> list = new ArrayList<>();
                for (Dialog dialog : data.dialogs) {
                    if (dialog.docid == d.docid && "patient".equals(last(dialog).from)) {
                        list.add(dialog);
                    }
                }
                return headers(newestFirst(list));
            }
            case APP + "/Dialog/List/Doctor/History": {
                Doctor d = checked(form, token);
                int page = Integer.parseInt(field(form, "page"));
                List<Dialog> list = new ArrayList<>();
                for (Dialog dialog : data.dialogs) {
                    if (patient(dialog.userid).docid == d.docid && seniorAnswered(dialog)) {
                        list.add(dialog);
                    }
                }
                newestFirst(list);
                return headers(list.subList(Math.min(page * 10, list.size()), Math.min(page * 10 + 10, list.size())));
            }
            case APP + "/Dialog/Post/Doctor": {
                Doctor d = checked(form, token);
                int userid = Integer.parseInt(field(form, "userid"));
                int type = Integer.parseInt(field(form, "type"));
                String content = field(form, "content");
                Dialog dialog = null;
                for (Dialog each : data.dialogs) {
                    if (each.userid == userid) {
                        dialog = each;
                    }
                }
                if (dialog == null) {
                    throw new Refused(1);
                }
                if (type == 11) {
                    for (Doctor senior : data.doctors) {
                        if (senior.role == 2) {
                            dialog.docid = senior.docid;
                            return null;
                        }
                    }
                    throw new Refused(1);
                }
                Message message = new Message();
                message.from = "doctor";
                message.docid = d.docid;
                message.time = now();
                message.type = type;
                message.content = content;
                dialog.messages.add(message);
                return null;
            }
            case APP + "/SaveFeedback": {
                Feedback feedback = new Feedback();
                feedback.userid = Integer.parseInt(field(form, "userid"));
                feedback.role = Integer.parseInt(field(form, "role"));
                feedback.suggest = field(form, "content");
                feedback.createtime = field(form, "createtime");
                data.feedback.add(feedback);
                return null;
            }
            case APP + "/GetFeedbacks": {
                int userid = Integer.parseInt(field(form, "userid"));
                String after = field(form, "updatetime");
                field(form, "role");
                List<JsonObject> list = new ArrayList<>();
                for (Feedback feedback : data.feedback) {
                    if (feedback.userid == userid && feedback.replytime != null && feedback.replytime.compareTo(after) > 0) {
                        list.add(pick(feedback, "suggest", "createtime", "reply", "replytime"));
                    }
                }
                return list;
            }
            case "/IbabyWebService/File/Upload":
                if (stored == null) {
                    throw new Refused(1);
                }
                return stored;
            default:
                return UNKNOWN;
        }
    }

    private static String field(Map<String, String> form, String name) {
        String value = form.get(name);
        if (value == null) {
            throw new Refused(1);
        }
        return value;
    }

    private Doctor doctor(Map<String, String> form) {
        int docid = Integer.parseInt(field(form, "docid"));
        for (Doctor d : data.doctors) {
            if (d.docid == docid) {
                return d;
            }
        }
        throw new Refused(1);
    }

    /** The doctor of the request, when the token header is that doctor's last login token. */
    private Doctor checked(Map<String, String> form, String token) {
        Doctor d = doctor(form);
        if (d.token == null || !d.token.equals(token)) {
            throw new Refused(10);
        }
        return d;
    }

    private Patient patient(int userid) {
        for (Patient p : data.patients) {
            if (p.userid == userid) {
                return p;
            }
        }
        throw new Refused(1);
    }

    private boolean seniorAnswered(Dialog dialog) {
        for (Message m : dialog.messages) {
            if ("doctor".equals(m.from)) {
                for (Doctor d : data.doctors) {
                    if (d.docid == m.docid && d.role == 2) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Message last(Dialog dialog) {
        return dialog.messages.get(dialog.messages.size() - 1);
    }

    /** Newest last message first. */
    private static List<Dialog> newestFirst(List<Dialog> list) {
        list.sort((a, b) -> last(b).time.compareTo(last(a).time));
        return list;
    }

    private List<JsonObject> headers(List<Dialog> dialogs) {
        List<JsonObject> list = new ArrayList<>();
        for (Dialog dialog : dialogs) {
            int count = 0;
            for (int i = dialog.messages.size() - 1; i >= 0 && "patient".equals(dialog.messages.get(i).from); i--) {
                count++;
            }
            JsonObject header = new JsonObject();
            header.add("patient", pick(patient(dialog.userid), "userid", "age", "exclusive", "clinic", "realname", "period", "icon"));
            header.addProperty("patientId", dialog.userid);
            header.addProperty("content", last(dialog).content);
            header.addProperty("createtime", last(dialog).time);
            header.addProperty("count", count);
            list.add(header);
        }
        return list;
    }

    private JsonObject account(Doctor d) {
        return pick(d, "docid", "role", "token", "realname", "username", "password", "qualification", "updatetime");
    }

    private static JsonObject share(String title, String link, String description, String picurl, String host) {
        JsonObject share = new JsonObject();
        share.addProperty("title", title);
        share.addProperty("link", link);
        share.addProperty("description", description);
        share.addProperty("picurl", picurl);
        share.addProperty("text", title + ": http://" + host + link);
        return share;
    }

    private JsonObject pick(Object source, String... names) {
        JsonObject all = gson.toJsonTree(source).getAsJsonObject();
        JsonObject picked = new JsonObject();
        for (String name : names) {
            if (all.has(name)) {
                picked.add(name, all.get(name));
            }
        }
        return picked;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Reads a multipart body: text parts go into form, the file part is kept; returns its path. */
    private String store(byte[] body, String contentType, Map<String, String> form) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] end = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String path = null;
        int pos = indexOf(body, Arrays.copyOfRange(end, 2, end.length), 0);
        while (pos >= 0 && body[pos + end.length - 2] != '-') {
            int start = pos + end.length;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, end, headEnd + 4);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, next);
            String filename = attribute(head, "filename");
            if (filename == null) {
                form.put(attribute(head, "name"), new String(value, StandardCharsets.UTF_8));
            } else {
                form.put("file", filename);
                int dot = filename.lastIndexOf('.');
                path = "/upload/" + ++uploads + (dot < 0 ? "" : filename.substring(dot));
                files.put(path, value);
            }
            pos = next + 2;
        }
        return path;
    }

    private static String attribute(String head, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] bytes, byte[] part, int from) {
        for (int i = from; i <= bytes.length - part.length; i++) {
            int j = 0;
            while (j < part.length && bytes[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
