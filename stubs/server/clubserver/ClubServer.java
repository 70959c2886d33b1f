/*
 * Stand-in for the club's server behind ApiClient (https://service.example/app, API under
 * /api/auth/), which can't be had here. It keeps the members in a JSON data file
 * (stubs/server/members.json), and in memory the passwords set by registration, the session tokens
 * it issued and the push tokens sent to it, and answers auth/register, auth/login and
 * auth/firebase/{token} from those.
 * Start: java clubserver.ClubServer [port] [data file]; the app reaches it with the system property
 * hitclub.baseUrl=http://127.0.0.1:<port>/app.
 */
package clubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ClubServer {

    private final List<JsonObject> members = new ArrayList<>();
    /** Password by CPF. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** CPF by the session token issued at login. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Push token by CPF. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final HttpServer http;

    public ClubServer(Path dataFile, int port) throws IOException {
        for (JsonElement member : JsonParser.parseString(Files.readString(dataFile)).getAsJsonArray()) {
            members.add(member.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/app/api/auth/", this::handle);
    }

    public void start() {
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/app";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/app/api/auth/".length());
        JsonObject answer;
        int status = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new HttpError(405, "Método não permitido");
            } else if (path.equals("register")) {
                answer = register(readBody(exchange));
            } else if (path.equals("login")) {
                answer = login(readBody(exchange));
            } else if (path.startsWith("firebase/")) {
                answer = pushToken(exchange.getRequestHeaders().getFirst("Authorization"),
                        path.substring("firebase/".length()));
            } else {
                throw new HttpError(404, "Não encontrado");
            }
        } catch (HttpError e) {
            status = e.status;
            answer = new JsonObject();
            answer.addProperty("message", e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject register(JsonObject request) throws HttpError {
        JsonObject member = findByCpf(text(request, "cpf"));
        String password = text(request, "password");
        if (member == null) {
            throw new HttpError(404, "CPF não encontrado entre os membros do clube");
        }
        if (password.isBlank()) {
            throw new HttpError(400, "A senha é obrigatória");
        }
        passwords.put(text(member, "cpf"), password);
        return member;
    }

    private JsonObject login(JsonObject request) throws HttpError, IOException {
        String user = text(request, "email");
        JsonObject member = findByEmail(user);
        boolean social = !text(request, "idFacebook").isEmpty() || !text(request, "idGoogle").isEmpty();
        if (!social) {
            // A password sign-in takes the e-mail or the CPF, and the password set by registration.
            if (member == null) {
                member = findByCpf(user);
            }
            if (member != null && !text(request, "password").equals(passwords.get(text(member, "cpf")))) {
                member = null;
            }
        }
        if (member == null) {
            throw new HttpError(401, "Usuário ou senha inválidos");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, text(member, "cpf"));
        JsonObject answer = member.deepCopy();
        answer.addProperty("tokenJWT", token);
        answer.addProperty("qrCode", qrCode(text(member, "matriculaInterna")));
        return answer;
    }

    private JsonObject pushToken(String authorization, String pushToken) throws HttpError {
        String cpf = authorization == null || !authorization.startsWith("Bearer ")
                ? null : sessions.get(authorization.substring("Bearer ".length()));
        if (cpf == null) {
            throw new HttpError(401, "Sessão inválida");
        }
        pushTokens.put(cpf, pushToken);
        return new JsonObject();
    }

    private JsonObject findByEmail(String email) {
        for (JsonObject member : members) {
            if (!email.isEmpty() && text(member, "email").equalsIgnoreCase(email)) {
                return member;
            }
        }
        return null;
    }

    /** CPFs match on their digits, so "123.456.789-09" finds "12345678909". */
    private JsonObject findByCpf(String cpf) {
        String digits = cpf.replaceAll("\\D", "");
        for (JsonObject member : members) {
            if (!digits.isEmpty() && text(member, "cpf").replaceAll("\\D", "").equals(digits)) {
                return member;
            }
        }
        return null;
    }

    /** The member's QR code, made from the matrícula, as Base64 PNG. */
    private static String qrCode(String matricula) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(matricula, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException, HttpError {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Corpo da requisição inválido");
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/members.json");
        ClubServer server = new ClubServer(data, port);
        server.start();
        System.out.println("Club server stand-in at " + server.baseUrl()
                + " (run the app with -Dhitclub.baseUrl=" + server.baseUrl() + ")");
    }
}
