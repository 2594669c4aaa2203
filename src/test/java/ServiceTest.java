/*
 * Drives the network screens of SymbianRevive (weather, news, money, Aeroverse) against the local
 * service. It also covers falling back to a backup host and cancelling a request that never gets
 * an answer. The phone reaches hosts through the proxy settings, so the tests that point the proxy
 * elsewhere put it back in finally, and later tests then reach the shared service.
 */
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceTest {
    @BeforeClass
    public static void web() throws Exception { Phone.web(); }

    @Test
    public void weatherForAPickedCityKeptForTheNextStart() throws Exception {
        // The file store lasts between runs, so it is wiped first to make sure no city from an
        // earlier run is already saved.
        Phone.wipeRms();
        Phone p = new Phone("SymbianRevive", Phone.JAD, "file");
        p.waitFor("Circle (family)");
        p.pick("Weather");
        p.waitFor("Your city");
        p.type("  ");
        Thread.sleep(300);
        // A city of blanks must not be searched: after 300 ms the text box is still on the screen.
        assertTrue(p.screen() instanceof TextBox);
        // Lower case without Polish letters still has to find "Gdańsk".
        p.type("gdansk");
        p.waitFor("Pick your city\nGdańsk, Pomorskie\n");
        p.pick("Gdańsk");
        String w = p.waitFor("Feels like");
        assertTrue(w, w.startsWith("Gdańsk\n4 C\nWindy\nFeels like -1 C\nHigh 6 / low 2 C\nWind 31 km/h\n\nThu: Rain, 5 / 2 C\n"));
        p.press("Change city");
        p.type("łódź");
        p.pick("Łódź");
        p.waitFor("Łódź\n2 C\nCloudy");

        // This second start uses the same file store, so Weather opens straight on Łódź, the last
        // city picked.
        Phone q = new Phone("SymbianRevive", Phone.JAD, "file");
        q.waitFor("Circle (family)");
        q.pick("Weather");
        q.waitFor("Łódź\n2 C\nCloudy");
        Displayable w1 = q.screen();
        q.press("Refresh");
        // The old screen already shows Łódź, so the loop first waits for Refresh to replace it,
        // and only then is the new screen checked.
        for (int i = 0; i < 50 && q.screen() == w1; i++) Thread.sleep(100);
        q.waitFor("Łódź\n2 C\nCloudy");
    }

    @Test
    public void newsOpensInTheBrowser() throws Exception {
        Phone p = Phone.menu();
        p.pick("News");
        p.waitFor("Baltic storm closes ferries");
        p.pick("Baltic storm");
        p.waitFor("Ferries between Gdańsk and Sweden");
        p.press("Open in browser");
        Phone.opened("http://news.example/a/1002");
    }

    @Test
    public void moneyPicksACurrencyAndConverts() throws Exception {
        Phone p = Phone.menu();
        p.pick("Money");
        p.waitFor("Choose your currency\nPLN - Polish zloty\n");
        p.pick("EUR");
        String r = p.waitFor("1 EUR =");
        // The chosen base currency is not listed against itself.
        assertTrue(r, r.indexOf("PLN  4.2500   Polish zloty") >= 0 && r.indexOf("Euro") < 0);
        p.press("Convert PLN");
        p.type("12.5");
        r = p.waitFor("12.5 EUR =");
        // 12.5 × 4.25 = 53.125 PLN. Since 1 USD = 4 PLN (checked below), 53.125 / 4 = 13.28125,
        // which rounds to 13.2813 at four places.
        assertTrue(r, r.indexOf("PLN  53.1250   Polish zloty\nUSD  13.2813   US dollar") >= 0);
        p.press("Change currency");
        p.waitFor("Choose your currency");
        p.pick("USD");
        p.waitFor("1 USD =\nPLN  4.0000");
    }

    @Test
    public void aeroversePost() throws Exception {
        Phone p = Phone.menu();
        p.pick("Aeroverse");
        p.waitFor("Snake high score");
        p.pick("Snake high score");
        p.waitFor("Ola, 16 Dec\n\nSnake high score: 1840");
        p.press("Back");
        p.waitFor("Got the weather working");
    }

    @Test
    public void backupServerAnswersWhenThePrimaryFails() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/symbian/t/", ex -> {
            // Requests sent to a primary host get 503, and all other requests are passed to the
            // normal handler, so News loads only if the app retries on the backup host.
            if (ex.getRequestHeaders().getFirst("Host").startsWith("primary")) { ex.sendResponseHeaders(503, -1); ex.close(); }
            else Backend.handle(ex);
        });
        s.start();
        Phone.proxy(s.getAddress().getPort());
        try {
            Phone p = Phone.menu();
            p.pick("News");
            p.waitFor("New tram line opens in Warsaw");
        } finally {
            // Points the proxy back at the shared service for the tests that follow.
            Phone.proxy(Phone.web.getAddress().getPort());
            s.stop(0);
        }
    }

    @Test
    public void backCancelsAndTheWatchdogShowsTheLastStep() throws Exception {
        // The socket accepts connections but never replies, so each request hangs until it is
        // cancelled or times out.
        try (ServerSocket mute = new ServerSocket(0)) { // takes the request and never answers
            Phone.proxy(mute.getLocalPort());
            Phone p = Phone.menu();
            p.pick("News");
            p.waitFor("Connecting: http://primary.example/symbian/t/news");
            p.press("Back");
            p.waitFor("Circle (family)");
            p.pick("Aeroverse");
            // waitFor polls up to 300 × 100 ms = 30 s, which is long enough to see the 25 s
            // timeout report for the live request that Aeroverse started.
            p.waitFor("No answer after 25 s. Last step: Connecting: http://primary.example/symbian/t/live");
        } finally {
            Phone.proxy(Phone.web.getAddress().getPort());
        }
    }
}
