// Stand-in for a WebDriver server, used by the tests in place of geckodriver, MicrosoftWebDriver,
// safaridriver, phantomjs, a remote iPhone driver and a Selenium hub, none of which this machine
// has. It speaks the W3C WebDriver protocol over HTTP on 127.0.0.1 and keeps real session, window
// and window-rect bookkeeping, but drives no browser. Run it with the launcher webdriver-stub.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubWebDriver {

    private static final Map<String, Session> _SESSIONS = new LinkedHashMap<>();
    private static List<String> _args;
    private static int _windowCount;

    private static class Session {
        final Map<String, Object> capabilities;
        final List<String> windows = new ArrayList<>();
        final Map<String, Object> rect = new LinkedHashMap<>();
        String current;

        Session(Map<String, Object> capabilities) {
            this.capabilities = capabilities;
            current = "stub-window-" + (++_windowCount);
            windows.add(current);
            rect.put("x", 0);
            rect.put("y", 0);
            rect.put("width", 800);
            rect.put("height", 600);
        }
    }

    /** A W3C error: the HTTP status and the error code that the answer carries. */
    private static class WebDriverError extends Exception {
        final int status;

        WebDriverError(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        _args = Arrays.asList(args);
        int port = 4444;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--port=")) {
                port = Integer.parseInt(args[i].substring("--port=".length()));
            } else if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].startsWith("--webdriver=")) {
                port = Integer.parseInt(args[i].substring("--webdriver=".length()));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", StubWebDriver::_handle);
        server.start();
    }

    private static synchronized void _handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object value;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().replaceFirst("^/wd/hub", "").replaceAll("/$", "");
            value = _answer(exchange.getRequestMethod() + " " + path, body.isEmpty() ? null : new Json(body).read());
        } catch (WebDriverError e) {
            status = e.status;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", e.getMessage());
            error.put("message", e.getMessage());
            error.put("stacktrace", "");
            value = error;
        }
        byte[] answer = Json.write(_map("value", value)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object _answer(String command, Object body) throws WebDriverError {
        Map<String, Object> params = body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<>();
        if (command.equals("GET /status")) {
            return _map("ready", true, "message", _SESSIONS.size() + " sessions");
        }
        if (command.equals("GET /sessions")) {
            List<Object> sessions = new ArrayList<>();
            _SESSIONS.forEach((id, session) -> sessions.add(_map("id", id, "capabilities", session.capabilities)));
            return sessions;
        }
        if (command.equals("POST /session")) {
            return _newSession(params);
        }
        String[] parts = command.split(" /session/", 2);
        if (parts.length < 2) {
            throw new WebDriverError(404, "unknown command");
        }
        String[] idAndCommand = parts[1].split("/", 2);
        Session session = _SESSIONS.get(idAndCommand[0]);
        if (session == null) {
            throw new WebDriverError(404, "invalid session id");
        }
        String sessionCommand = parts[0] + " " + (idAndCommand.length > 1 ? idAndCommand[1] : "");
        // Every alert command fails with "no such alert" in this stub, as if no alert were ever
        // open; a real WebDriver server answers these commands while a browser alert is showing.
        if (sessionCommand.startsWith("GET alert/") || sessionCommand.startsWith("POST alert/")) {
            throw new WebDriverError(404, "no such alert");
        }
        switch (sessionCommand) {
            case "DELETE ":
                _SESSIONS.remove(idAndCommand[0]);
                return null;
            case "GET window/handles":
                return session.windows;
            case "GET window":
                return _currentWindow(session);
            case "POST window":
                if (!session.windows.contains(params.get("handle"))) {
                    throw new WebDriverError(404, "no such window");
                }
                session.current = (String) params.get("handle");
                return null;
            case "DELETE window":
                session.windows.remove(_currentWindow(session));
                session.current = null;
                if (session.windows.isEmpty()) {
                    // Closing the last window ends the session.
                    _SESSIONS.remove(idAndCommand[0]);
                }
                return session.windows;
            case "GET window/rect":
                _currentWindow(session);
                return session.rect;
            case "POST window/rect":
                _currentWindow(session);
                // The rect is stored as given, without checking the values or moving any window,
                // unlike a real WebDriver server, which rejects invalid values and resizes the
                // browser.
                for (String key : Arrays.asList("x", "y", "width", "height")) {
                    if (params.get(key) != null) {
                        session.rect.put(key, params.get(key));
                    }
                }
                return session.rect;
            default:
                throw new WebDriverError(404, "unknown command");
        }
    }

    /** Returns the capabilities asked for, desired ones overlaid by alwaysMatch and firstMatch[0]. */
    @SuppressWarnings("unchecked")
    private static Object _newSession(Map<String, Object> params) {
        // This stub accepts every new-session request and echoes the capabilities it was asked
        // for, always taking the first firstMatch entry and adding stub:args. A W3C driver instead
        // matches each firstMatch entry in turn against what it supports and may refuse the
        // session.
        Map<String, Object> capabilities = new LinkedHashMap<>();
        if (params.get("desiredCapabilities") instanceof Map) {
            capabilities.putAll((Map<String, Object>) params.get("desiredCapabilities"));
        }
        if (params.get("capabilities") instanceof Map) {
            Map<String, Object> w3c = (Map<String, Object>) params.get("capabilities");
            if (w3c.get("alwaysMatch") instanceof Map) {
                capabilities.putAll((Map<String, Object>) w3c.get("alwaysMatch"));
            }
            if (w3c.get("firstMatch") instanceof List && !((List<Object>) w3c.get("firstMatch")).isEmpty()) {
                capabilities.putAll((Map<String, Object>) ((List<Object>) w3c.get("firstMatch")).get(0));
            }
        }
        capabilities.put("stub:args", _args);
        String id = UUID.randomUUID().toString();
        _SESSIONS.put(id, new Session(capabilities));
        return _map("sessionId", id, "capabilities", capabilities);
    }

    private static String _currentWindow(Session session) throws WebDriverError {
        if (session.current == null) {
            throw new WebDriverError(404, "no such window");
        }
        return session.current;
    }

    private static Map<String, Object> _map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The JSON that the protocol's bodies are written in: objects, arrays, strings, numbers, booleans, null. */
    private static class Json {
        private final String _text;
        private int _at;

        Json(String text) {
            _text = text;
        }

        Object read() {
            _skipSpace();
            char c = _text.charAt(_at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                _at++;
                if (!_closes('}')) {
                    do {
                        String key = (String) read();
                        _next();
                        map.put(key, read());
                    } while (_next() == ',');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                _at++;
                if (!_closes(']')) {
                    do {
                        list.add(read());
                    } while (_next() == ',');
                }
                return list;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (_at++; _text.charAt(_at) != '"'; _at++) {
                    char d = _text.charAt(_at);
                    if (d == '\\') {
                        d = _text.charAt(++_at);
                        int escape = "bfnrt".indexOf(d);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(_text.substring(_at + 1, _at + 5), 16);
                            _at += 4;
                        } else if (escape >= 0) {
                            d = "\b\f\n\r\t".charAt(escape);
                        }
                    }
                    string.append(d);
                }
                _at++;
                return string.toString();
            }
            int start = _at;
            while (_at < _text.length() && ",]} \t\r\n".indexOf(_text.charAt(_at)) < 0) {
                _at++;
            }
            String word = _text.substring(start, _at);
            switch (word) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "null":
                    return null;
                default:
                    return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
            }
        }

        /** Skips white space and consumes the character after it. */
        private char _next() {
            _skipSpace();
            return _text.charAt(_at++);
        }

        /** Consumes the closing character of an empty object or array. */
        private boolean _closes(char close) {
            _skipSpace();
            if (_text.charAt(_at) != close) {
                return false;
            }
            _at++;
            return true;
        }

        private void _skipSpace() {
            while (Character.isWhitespace(_text.charAt(_at))) {
                _at++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder json = new StringBuilder("{");
                ((Map<?, ?>) value).forEach((key, item) ->
                    json.append(json.length() > 1 ? "," : "").append(write(key)).append(':').append(write(item)));
                return json.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder json = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    json.append(json.length() > 1 ? "," : "").append(write(item));
                }
                return json.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder json = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : c);
                }
                return json.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
