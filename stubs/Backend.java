/*
 * Stand-in for the SymbianRevive web service (BASES: primary.example, backup.example), which
 * can't be had here. Not the real service: weather readings, news, posts, rates, apps and
 * wallpapers are the small text files beside it in stubs/; the lookups, sums, pictures and
 * circles are worked out for real (circles live in memory).
 *
 *   java stubs/Backend.java PORT      (from the project root)
 *
 * The phone keeps its host names; -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT sends
 * them here. Answers: plain UTF-8, a row a line, fields split by '|', an error as "ERR|text".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class Backend {
    static final String DIR = "stubs/";
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, Circle> circles = new HashMap<>();

    static class Member { String id, tok, name, status = "", time, sos = "0"; }
    static class Circle { List<Member> members = new ArrayList<>(); List<String> chat = new ArrayList<>(); int next = 1; }

    public static void main(String[] a) throws IOException {
        start(Integer.parseInt(a[0]));
        System.out.println("Backend on port " + a[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/symbian/t/", Backend::handle);
        s.start();
        return s;
    }

    static void handle(HttpExchange ex) throws IOException {
        String job = ex.getRequestURI().getPath().substring("/symbian/t/".length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=utf-8";
        if (job.equals("wall")) {
            body = png(q);
            type = "image/png";
        } else {
            String t;
            synchronized (circles) { t = answer(job, q, ex.getRequestHeaders().getFirst("Host")); }
            if (t == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            body = t.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get(DIR + file), StandardCharsets.UTF_8))
            if (!l.isEmpty() && !l.startsWith("#")) r.add(l.split("\\|", -1));
        return r;
    }

    static String answer(String job, Map<String, String> q, String host) throws IOException {
        StringBuilder b = new StringBuilder();
        switch (job) {
            case "geo":
                for (String[] c : rows("cities.txt"))
                    if (fold(c[0]).startsWith(fold(q.getOrDefault("q", "").trim())))
                        line(b, c[0], c[1], c[2], c[3]);
                return b.toString();
            case "weather": {
                double lat = num(q.get("lat")), lon = num(q.get("lon"));
                String[] best = null;
                for (String[] c : rows("cities.txt"))
                    if (best == null || dist(c, lat, lon) < dist(best, lat, lon)) best = c;
                line(b, best[0], best[4], best[5], best[6], best[7], best[8], best[9]);
                for (int i = 10; i + 3 < best.length; i += 4) line(b, best[i], best[i + 1], best[i + 2], best[i + 3]);
                return b.toString();
            }
            case "news": case "live": case "shop":
                for (String[] r : rows(job + ".txt")) line(b, r);
                return b.toString();
            case "money":
                return money(q);
            case "walls": {
                int w = (int) num(q.getOrDefault("w", "240")), h = (int) num(q.getOrDefault("h", "320"));
                int oh = (w == 240 && h == 400) ? 320 : 400;
                String u = "http://" + host + "/symbian/t/wall?id=";
                for (String[] p : rows("walls.txt"))
                    line(b, p[0], p[1], u + p[0] + "&w=" + w + "&h=" + h, u + p[0] + "&w=240&h=" + oh,
                         p[3], w + "x" + h, "240x" + oh);
                return b.toString();
            }
            case "ccreate": case "cjoin":
                return join(job, q);
            case "cget": case "cping": case "csay": case "cleave":
                return circle(job, q);
            default:
                return null;
        }
    }

    static void line(StringBuilder b, String... f) { b.append(String.join("|", f)).append('\n'); }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static double dist(String[] c, double lat, double lon) {
        double a = num(c[2]) - lat, o = num(c[3]) - lon;
        return a * a + o * o;
    }

    // bez wielkosci liter i polskich znakow: "Gdańsk", "gdansk" i "GDANSK" to to samo
    static String fold(String s) {
        s = s.replace('ł', 'l').replace('Ł', 'L');
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    // tabela kursow srednich w PLN (jak NBP): wartosc = kwota x kurs(baza) / kurs(waluta)
    static String money(Map<String, String> q) throws IOException {
        List<String[]> t = rows("rates.txt");
        String base = q.getOrDefault("base", "PLN");
        double rb = 0, amt = q.containsKey("amt") ? num(q.get("amt")) : 1;
        for (String[] r : t) if (r[0].equalsIgnoreCase(base)) rb = num(r[2]);
        if (rb == 0) return "ERR|Unknown currency " + base + "\n";
        StringBuilder b = new StringBuilder();
        for (String[] r : t) line(b, r[0], r[1], String.format(Locale.ROOT, "%.4f", amt * rb / num(r[2])));
        return b.toString();
    }

    static byte[] png(Map<String, String> q) throws IOException {
        int w = (int) num(q.get("w")), h = (int) num(q.get("h"));
        Color c = Color.GRAY;
        for (String[] p : rows("walls.txt")) if (p[0].equals(q.get("id"))) c = Color.decode(p[2]);
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    static String now() { return LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")); }

    static String rand(String chars, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(RND.nextInt(chars.length())));
        return b.toString();
    }

    static String join(String job, Map<String, String> q) {
        String code = q.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
        Circle c = circles.get(code);
        if (job.equals("ccreate")) {
            do code = rand("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); while (circles.containsKey(code));
            circles.put(code, c = new Circle());
        } else if (c == null) return "ERR|No circle with code " + code + "\n";
        Member m = new Member();
        m.id = String.valueOf(c.next++);
        m.tok = rand("0123456789abcdef", 16);
        m.name = q.getOrDefault("name", "");
        m.time = now();
        c.members.add(m);
        return "OK|" + code + "|" + m.id + "|" + m.tok + "\n";
    }

    static String circle(String job, Map<String, String> q) {
        String code = q.getOrDefault("code", "").toUpperCase(Locale.ROOT);
        Circle c = circles.get(code);
        if (c == null) return "ERR|This circle no longer exists\n";
        Member me = null;
        for (Member m : c.members)
            if (m.id.equals(q.get("mid")) && m.tok.equals(q.get("tok"))) me = m;
        if (me == null) return "ERR|You are no longer in this circle\n";
        StringBuilder b = new StringBuilder();
        switch (job) {
            case "cget":
                for (Member m : c.members) line(b, "M", m.name, m.status, m.time, m.sos);
                for (String s : c.chat) b.append(s).append('\n');
                return b.toString();
            case "cping":
                if (q.containsKey("msg")) me.status = q.get("msg");
                if (q.containsKey("sos")) me.sos = q.get("sos").equals("1") ? "1" : "0";
                me.time = now();
                break;
            case "csay":
                c.chat.add(String.join("|", "C", me.name, q.getOrDefault("txt", ""), now()));
                break;
            default: // cleave
                c.members.remove(me);
                if (c.members.isEmpty()) circles.remove(code);
        }
        return "OK\n";
    }
}
