/*
 * A phone app with weather, news, currency rates, a post feed, an app and wallpaper shop and a
 * family circle. Every screen fetches one pipe-separated text page from the first answering server
 * in BASES. The menu and other commands call go, which shows a loading form and starts run on a
 * new thread. run fetches the page, parses it into rows and hands it to the matching show method.
 * A gen counter lets late or cancelled fetches be dropped. Small settings such as the city, the
 * circle, the currency and installed versions are kept in RecordStores between launches.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * As the CommandListener, commandAction gets every command from every screen. As the Runnable, its
 * run body is the worker that go starts for each fetch.
 */
public class SymbianRevive extends MIDlet implements CommandListener, Runnable {

    // servery po kolei - jak pierwszy lezy, probujemy nastepny
    private static final String[] BASES = {
        "http://primary.example/symbian/t/",
        "http://backup.example/symbian/t/"
    };
    /**
     * Index into BASES where the next request starts. run and checkUpdates set it to the server
     * that last answered, so a dead first server is not retried first every time.
     */
    private int baseIx = 0;
    private Display display;
    private List menu, geoList;
    private List newsList, moneyList, liveList;
    private Form form, loading;
    private TextBox input;
    /**
     * Screen that showError and Back on an input box return to; backTo uses the menu when this is
     * null.
     */
    private Displayable back;
    /**
     * Endpoint name and query string for the current fetch, set together by go before the worker
     * starts. job stays empty until the first go call, which checkUpdates relies on.
     */
    private String job = "", arg = "";
    /**
     * Generation of the newest request. go and a Back on the loading screen increment it, and a
     * worker whose captured value no longer matches drops its result.
     */
    private int gen = 0;
    /**
     * Parsed reply of the last fetch, shared by every show method and by list handlers that map a
     * selected index back to a row.
     */
    private Vector rows = new Vector(); // kazdy element to String[] (pola po |)
    /**
     * Saved under the record "arev" by saveCity and read by openWeather through split.
     */
    private String city = ""; // "Warszawa|52.23|21.01"
    /**
     * Decides what commandAction does with the text typed into the TextBox from askText.
     */
    private String pendingMode = "";

    private Command cBack    = new Command("Back", Command.BACK, 1);
    private Command cExit    = new Command("Exit", Command.EXIT, 9);
    private Command cRefresh = new Command("Refresh", Command.SCREEN, 2);
    private Command cCity    = new Command("Change city", Command.SCREEN, 3);
    private Command cConvert = new Command("Convert PLN", Command.SCREEN, 3);
    private Command cOpen    = new Command("Open in browser", Command.SCREEN, 2);
    private Command cInstall = new Command("Install", Command.OK, 1);
    private Command cUpdate  = new Command("Update", Command.OK, 1);
    private Command cWallS   = new Command("For this phone", Command.OK, 1);
    private Command cWallL   = new Command("Other size", Command.OK, 2);
    private Command cCur     = new Command("Change currency", Command.SCREEN, 4);
    // watchdog: ostatni krok i ktore zadanie juz sie skonczylo
    private String lastStep = "start";
    /**
     * Generation whose worker has finished, so timeout does nothing for a request that already
     * produced a screen or error.
     */
    private int doneGen = -1;

    Thread updThread; // watek sprawdzania aktualizacji

    // waluta bazowa konwersji (zapamietana) + czy teraz wybieramy z listy
    private String cur = "";
    /**
     * When true, showMoney lists every currency for picking a base and selecting a row saves it.
     * When false, it shows rates and hides the row of the base itself.
     */
    private boolean pickCur = false;
    private Command cOk     = new Command("OK", Command.OK, 1);
    private Command cAbout  = new Command("About", Command.HELP, 5);

    // === rodzina i znajomi (kolo) ===
    private Command cStatus = new Command("Status / SOS", Command.SCREEN, 2);
    private Command cChat   = new Command("Chat", Command.SCREEN, 3);
    private Command cSend   = new Command("Send message", Command.OK, 1);
    private Command cLeave  = new Command("Leave circle", Command.SCREEN, 6);
    private Command cCode   = new Command("Show code", Command.SCREEN, 5);
    private List circList, circStart, statList;
    /**
     * Marks that the shared form currently shows the circle chat, so Back returns to circList. go
     * clears it.
     */
    private boolean circChat = false;
    /**
     * Fields are read by cc and cauth. It is set by circDone after create or join and cleared on
     * leave or on a server "no longer" error.
     */
    private String circ = "";   // "nazwa|kod|mojId|mojTok"
    /**
     * Name typed before creating or joining a circle, kept until circDone builds circ from the
     * server reply.
     */
    private String tmpName = "";
    /**
     * List positions matter: commandAction sends entries 0 to 4 as text status, 5 as an empty
     * message, 6 as sos=1 and 7 as sos=0.
     */
    private String[] STAT = { "At home", "At work", "At school", "On my way",
                              "All OK", "Clear status", "SOS - I need help", "Cancel SOS" };

    // === sklep z apkami (SymbianShop) ===
    private List shopList;
    private List shopHome;
    private List wallList;
    /**
     * Runs parallel to the rows of shopHome, because the optional Updates row shifts positions.
     * The selected index is looked up here to get the category key.
     */
    private Vector homeKeys = new Vector();   // klucz kazdego wiersza ekranu glownego
    private Vector shopRows = new Vector();  // wpisy shop (String[])
    /**
     * Maps a shopList position to an index in shopRows, since the list only shows the rows of one
     * category.
     */
    private Vector shopIdx  = new Vector();  // numery z shopRows dla wybranej kategorii
    private Vector wallRows = new Vector();
    private String[] wallItem;               // wybrana tapeta (pola po |)
    private Image icApps, icGames, icWall;   // ikonki folderow (z resources)
    private String[] shopItem;               // wybrana apka (id,name,ver,tag,desc,url,url2,kb)
    private String newsLink = "";
    private boolean newsOpen = false, liveOpen = false;

    // co sie dzieje - jak cos zwali program to na ekranie bedzie napisane gdzie
    void step(String s) {
        // Returns before touching lastStep or the loading form when called from the thread held in
        // updThread, so a background update check never overwrites the progress of a user request.
        if (Thread.currentThread() == updThread) return; // watek aktualizacji nie rusza ekranu ladowania
        lastStep = s;
        try {
            // The loading form is replaced with just the latest message, so the screen always
            // shows one progress line.
            if (loading != null) { loading.deleteAll(); loading.append(s); }
        } catch (Throwable t) { }
    }

    // stoper: 25 s i ani slowa -> czyscimy ekran i pokazujemy gdzie ugrzezlo
    void timeout(int g) {
        // Acts only if g is still the newest request and its worker has not finished. Raising gen
        // makes that worker drop its result if it answers later.
        if (g == gen && doneGen != g) { gen++; showError("No answer after 25 s. Last step: " + lastStep); }
    }

    // tryb startowy do nadpisania w podklasie
    protected String firstJob() { return ""; }

    /**
     * Overview not needed here; startApp may be called again after pauseApp, so the display check
     * stops the menu from being rebuilt and a second update thread from starting.
     */
    protected void startApp() {
        if (display != null) return;
        display = Display.getDisplay(this);
        city = loadRec("arev");
        circ = loadRec("acirc");
        cur  = loadRec("acur");
        menu = new List("SymbianRevive", List.IMPLICIT);
        menu.append("Weather", null);
        menu.append("News", null);
        menu.append("Money", null);
        menu.append("Aeroverse", null);
        menu.append("SymbianShop - apps", null);
        menu.append("Circle (family)", null);
        menu.addCommand(cAbout);
        menu.addCommand(cExit);
        menu.setCommandListener(this);
        // When firstJob returns "shop", the app opens straight into the shop with the menu as the
        // Back target, and Back on the shop home then exits.
        if (firstJob().equals("shop")) { back = menu; go("shop", ""); }
        else display.setCurrent(menu);
        // sprawdz aktualizacje w tle (nie blokuje menu)
        new Thread(new UpdCheck(this)).start();
    }
    protected void pauseApp() { }
    protected void destroyApp(boolean u) { }

    // zapis malej rzeczy w RecordStore (miasto i kolo przezywaja restart)
    private String loadRec(String name) {
        try {
            // Passing true creates the store if it is missing. A new store has no record 1, so
            // getRecord throws and the value stays empty.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            String v = "";
            try { v = new String(rs.getRecord(1), "UTF-8"); } catch (Exception e) { }
            rs.closeRecordStore();
            return v;
        } catch (Exception e) { return ""; }
    }

    /**
     * Writes record 1 of the named store. A fresh store has no record 1, so setRecord fails and
     * addRecord creates it; the first add gets id 1, which later reads use.
     */
    private void saveRec(String name, String v) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] b = v.getBytes("UTF-8");
            // setRecord przy pustym rekordzie wywala wyjatek - w try zeby sie nie wywalic
            try { rs.setRecord(1, b, 0, b.length); }
            catch (Exception e) { rs.addRecord(b, 0, b.length); }
            rs.closeRecordStore();
        } catch (Exception e) { }
    }

    private void saveCity(String c) { city = c; saveRec("arev", c); }

    // pobiera strone, zwraca tresc (wiersze LF, pola |)
    // przekierowania na https:// probujemy jeszcze raz po http://
    private String fetch(String url) throws Exception {
        // Up to four responses per call. Each redirect uses one attempt, so at most three
        // redirects are followed before "too many redirects" is thrown.
        for (int att = 0; att < 4; att++) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            step("Connecting: " + url);
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("User-Agent", "SymbianRevive/1.0");
            int code = c.getResponseCode();
            step("Server answered " + code);
            // Only these four codes count as redirects; any other non-200 code ends this server
            // with an "HTTP code" error that run catches to try the next base.
            if (code == 301 || code == 302 || code == 303 || code == 307) {
                String loc = c.getHeaderField("Location");
                if (loc == null) throw new Exception("redirect");
                if (loc.startsWith("https://")) {
                    String plain = "http://" + loc.substring(8);
                    if (plain.equals(url)) throw new Exception("server wants https");
                    loc = plain;   // https zjedz po http
                }
                // continue still runs the finally block, so this connection is closed before the
                // next attempt opens a new one.
                url = loc; continue;   // jedziemy dalej na nowy adres
            }
            if (code != 200) throw new Exception("HTTP " + code);
            in = c.openInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // Reads until end of stream, whatever the Content-Length says, and reports the running
            // byte count on the loading screen after each chunk.
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                bo.write(buf, 0, n);
                step("Reading... " + bo.size() + " bytes"); // podglad co leci
            }
            step("Read " + bo.size() + " bytes");
            return new String(bo.toByteArray(), "UTF-8");
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
            try { if (c != null) c.close(); } catch (Exception e) { }
        }
        }
        throw new Exception("too many redirects");
    }

    // kodowanie URL-a z polskimi znakami (Gdansk i tak dalej)
    private static String enc(String s) {
        StringBuffer out = new StringBuffer();
        byte[] b;
        try { b = s.getBytes("UTF-8"); } catch (Exception e) { b = new byte[0]; }
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so bytes above 127 give two
            // valid hex digits instead of a negative index.
            int v = b[i] & 0xFF;
            if ((v >= 'a' && v <= 'z') || (v >= 'A' && v <= 'Z') || (v >= '0' && v <= '9'))
                out.append((char) v);
            else { out.append('%'); out.append(hex.charAt(v >> 4)); out.append(hex.charAt(v & 15)); }
        }
        return out.toString();
    }

    /**
     * Starts a request: it records the endpoint and query, raises gen so any earlier worker is
     * ignored, and shows a fresh loading form with Back. It then starts the fetch thread and a Dog
     * runnable given this generation. go must run on the UI side before run reads job and arg.
     */
    private void go(String j, String a) {
        job = j; arg = a; gen++;
        // Any new request leaves chat mode, so a later Back on the shared form is not sent to
        // circList.
        circChat = false;
        loading = new Form("Loading...");
        loading.append("Please wait...");
        loading.addCommand(cBack);
        loading.setCommandListener(this);
        display.setCurrent(loading);
        lastStep = "start";
        new Thread(this).start();
        new Thread(new Dog(this, gen)).start();
    }

    /**
     * Copies gen, job and arg at start so the result belongs to this request even if go is called
     * again meanwhile.
     */
    public void run() {
        int g = gen;
        String j = job, a = arg, body = "";
        Exception last = null;
        for (int i = 0; i < BASES.length; i++) {
            // Walks every server once, starting at baseIx and wrapping. With two servers and
            // baseIx 1 the order is 1 then 0.
            int ix = (baseIx + i) % BASES.length;
            try {
                String u = BASES[ix] + j;
                if (a.length() > 0) u += "?" + a;
                body = fetch(u);
                baseIx = ix; last = null; break;   // sprawdzony serwer pamietamy
            } catch (Exception e) { last = e; }
        }
        // A newer go call or a Back on the loading screen raised gen, so this result is dropped
        // without touching the display.
        if (g != gen) return;
        // Marks this generation finished before any screen is shown, so timeout no longer fires
        // for it.
        doneGen = g;
        if (last != null) {
            showError("Could not load (" + (last.getMessage() != null ? last.getMessage() : "no connection") + "). Check the internet connection.");
            return;
        }
        step("Building the screen...");
        // A reply starting with "ERR|" carries a message after the four-character prefix for the
        // user instead of data rows.
        if (body.startsWith("ERR|")) {
            // serwer nie zna juz kola - kasujemy je tez w telefonie
            if (body.indexOf("no longer") > 0) { circ = ""; saveRec("acirc", circ); }
            showError(body.substring(4));
            return;
        }
        parse(body);
        if (j.equals("geo")) showGeo();
        else if (j.equals("weather")) showWeather();
        else if (j.equals("news")) showNews();
        else if (j.equals("money")) showMoney();
        else if (j.equals("live")) showLive();
        else if (j.equals("shop")) showShop();
        else if (j.equals("walls")) showWalls();
        else if (j.startsWith("c")) circDone(j);
    }

    /**
     * Replaces rows with one String array per non-empty line. Lines end with LF, and a trailing CR
     * is removed so CRLF replies parse the same.
     */
    private void parse(String body) {
        rows = new Vector();
        int i = 0;
        while (i < body.length()) {
            int e = body.indexOf('\n', i);
            if (e < 0) e = body.length();
            String line = body.substring(i, e);
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r')
                line = line.substring(0, line.length() - 1);
            // When there is no final LF, e equals the length, so i moves past the end and the loop
            // stops after the last line.
            i = e + 1;
            if (line.length() == 0) continue;
            rows.addElement(split(line));
        }
    }

    /**
     * Splits on every '|' and keeps empty fields: "a||b" gives three fields and "a|" gives two. A
     * string without '|' gives one field.
     */
    private static String[] split(String s) {
        Vector v = new Vector();
        int i = 0;
        while (true) {
            int p = s.indexOf('|', i);
            if (p < 0) { v.addElement(s.substring(i)); break; }
            v.addElement(s.substring(i, p));
            i = p + 1;
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /**
     * Missing trailing fields read as empty strings, so short server rows never throw.
     */
    private String col(String[] f, int i) { return i < f.length ? f[i] : ""; }
    private String[] row(int i) { return (String[]) rows.elementAt(i); }
    private Displayable backTo() { return back != null ? back : menu; }

    /**
     * The alert stays until dismissed and then goes to backTo, which is the menu unless a screen
     * set back.
     */
    private void showError(String msg) {
        Alert al = new Alert("SymbianRevive", msg, null, AlertType.ERROR);
        al.setTimeout(Alert.FOREVER);
        display.setCurrent(al, backTo());
    }

    private void openWeather() {
        // With no saved city the user types a name, which leads to a geo search, a pick in
        // geoList, saveCity, and a return here.
        if (city.length() == 0) { askText("Your city", "city"); return; }
        String[] c = split(city); // name|lat|lon
        go("weather", "lat=" + enc(col(c, 1)) + "&lon=" + enc(col(c, 2)) + "&name=" + enc(col(c, 0)));
    }

    private void askText(String title, String mode) {
        pendingMode = mode;
        // The money prompt allows only a decimal amount; other prompts accept any text.
        int flags = mode.equals("money") ? TextField.DECIMAL : 0; // kwota dziesietna
        input = new TextBox(title, "", 30, flags);
        // Only a hint; phones that do not know this input mode ignore it.
        if (mode.equals("city")) input.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        input.addCommand(cOk);
        input.addCommand(cBack);
        input.setCommandListener(this);
        display.setCurrent(input);
    }

    private void showGeo() {
        geoList = new List("Pick your city", List.IMPLICIT);
        for (int i = 0; i < rows.size(); i++)
            geoList.append(col(row(i), 0) + ", " + col(row(i), 1), null);
        if (rows.size() == 0) { showError("Nothing found. Try another name."); return; }
        geoList.addCommand(cBack);
        geoList.setCommandListener(this);
        display.setCurrent(geoList);
    }

    private void showWeather() {
        if (rows.size() == 0) { showError("No weather data."); return; }
        // The first row is the current conditions; each further row is one forecast day.
        String[] h = row(0); // miasto|temp|war|odczuwalna|maxD|minD|wiatr
        form = new Form(col(h, 0));
        form.append(col(h, 1) + " C\n");
        form.append(col(h, 2) + "\n");
        form.append("Feels like " + col(h, 3) + " C\n");
        form.append("High " + col(h, 4) + " / low " + col(h, 5) + " C\n");
        form.append("Wind " + col(h, 6) + " km/h\n\n");
        for (int i = 1; i < rows.size(); i++) {
            String[] d = row(i); // dzien|opis|max|min
            form.append(col(d, 0) + ": " + col(d, 1) + ", " + col(d, 2) + " / " + col(d, 3) + " C\n");
        }
        form.append("\nData: Open-Meteo.com");
        form.addCommand(cRefresh);
        form.addCommand(cCity);
        form.addCommand(cBack);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void showNews() {
        newsList = new List("News", List.IMPLICIT);
        newsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i = 0; i < rows.size(); i++)
            newsList.append(col(row(i), 0), null);
        if (rows.size() == 0) { showError("No news right now."); return; }
        newsList.addCommand(cRefresh);
        newsList.addCommand(cBack);
        newsList.setCommandListener(this);
        display.setCurrent(newsList);
    }

    private void openMoney() {
        // brak zapamietanej waluty -> pytamy co ma byc baza
        pickCur = cur.length() == 0;
        String base = cur.length() == 0 ? "PLN" : cur; // bez zapamietanej waluty lista startuje od PLN
        go("money", "base=" + enc(base));
    }

    private void showMoney() {
        // kwota z "amt=" w argumencie
        int p = arg.indexOf("amt=");
        String amt = "1";
        if (p >= 0) {
            amt = arg.substring(p + 4);
            int e = amt.indexOf('&');
            if (e >= 0) amt = amt.substring(0, e);
            amt = dec(amt);
        }
        String t = pickCur ? "Choose your currency" : (amt + " " + cur + " =");
        moneyList = new List(t, List.IMPLICIT);
        // In pick mode every row is listed, so a list index equals a row index. In rate mode the
        // base currency row is skipped, so indexes no longer line up and selection is ignored by
        // commandAction.
        for (int i = 0; i < rows.size(); i++) {
            if (pickCur) moneyList.append(col(row(i), 0) + " - " + col(row(i), 1), null);
            else if (!col(row(i), 0).equals(cur))
                moneyList.append(col(row(i), 0) + "  " + col(row(i), 2) + "   " + col(row(i), 1), null);
        }
        moneyList.setFitPolicy(Choice.TEXT_WRAP_ON);
        // Convert, Change currency and Refresh only apply once a base is chosen, so pick mode has
        // only Back.
        if (!pickCur) { moneyList.addCommand(cConvert); moneyList.addCommand(cCur); moneyList.addCommand(cRefresh); }
        moneyList.addCommand(cBack);
        moneyList.setCommandListener(this);
        display.setCurrent(moneyList);
    }

    /**
     * Any character that is not a hex digit counts as 0.
     */
    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        return 0;
    }
    private static String dec(String s) {   // %XX i punkt zostaje punktem
        StringBuffer o = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' is decoded only when two characters follow it and more text comes after;
            // otherwise it is kept as is.
            if (c == '%' && i + 2 < s.length()) {
                // Each %XX becomes a single char with that byte value, which gives the right text
                // for ASCII such as '.', the only case the money amount needs.
                o.append((char) (hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)))); i += 2;
            }
            else o.append(c);
        }
        return o.toString();
    }

    private void showLive() {
        liveList = new List("Aeroverse", List.IMPLICIT);
        liveList.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i = 0; i < rows.size(); i++)
            liveList.append(col(row(i), 1), null);
        if (rows.size() == 0) { showError("No posts yet."); return; }
        liveList.addCommand(cRefresh);
        liveList.addCommand(cBack);
        liveList.setCommandListener(this);
        display.setCurrent(liveList);
    }

    // ikonka z resources (null gdyby jej nie bylo)
    private Image ic(String path) { try { return Image.createImage(path); } catch (Throwable t) { return null; } }

    private boolean isGame(String[] e) { return col(e, 3).equals("games"); }

    /**
     * An entry counts as an update only when some version is recorded as installed for its name
     * (field 1) and the shop version (field 2) is newer.
     */
    private boolean hasUpd(String[] e) {
        String ha = haveVer(col(e, 1));
        return ha.length() > 0 && newer(col(e, 2), ha);
    }

    private void showShop() {
        // With no rows the alert falls back to backTo and shopRows keeps its previous contents.
        if (rows.size() == 0) { showError("The shop is being filled - come back soon."); return; }
        // Keeps the shop rows separately, since the next fetch such as walls replaces rows while
        // category lists still index into this vector.
        shopRows = rows;
        // Icons load once; ic returns null when a resource is missing, and List and Form accept a
        // null image.
        if (icApps == null) { icApps = ic("/ic_apps.png"); icGames = ic("/ic_games.png"); icWall = ic("/ic_wall.png"); }
        int na = 0, ng = 0, nu = 0;
        for (int i = 0; i < shopRows.size(); i++) {
            String[] e = (String[]) shopRows.elementAt(i);
            if (isGame(e)) ng++; else na++;
            if (hasUpd(e)) nu++;
        }
        shopHome = new List("SymbianShop", List.IMPLICIT);
        homeKeys = new Vector();
        // The Updates row is only added when something is out of date, which is why homeKeys is
        // filled alongside the list.
        if (nu > 0) { shopHome.append("Updates (" + nu + ")", icApps); homeKeys.addElement("upd"); }
        shopHome.append("Apps (" + na + ")", icApps);   homeKeys.addElement("apps");
        shopHome.append("Games (" + ng + ")", icGames); homeKeys.addElement("games");
        shopHome.append("Wallpapers", icWall);          homeKeys.addElement("walls");
        shopHome.addCommand(cRefresh);
        shopHome.addCommand(cBack);
        shopHome.setCommandListener(this);
        display.setCurrent(shopHome);
    }

    private void openCat(String cat) {
        // cat is one of the homeKeys values: "games", "upd" or "apps"; anything else is treated as
        // apps.
        shopList = new List(cat.equals("games") ? "Games" : cat.equals("upd") ? "Updates" : "Apps", List.IMPLICIT);
        shopIdx = new Vector();
        for (int i = 0; i < shopRows.size(); i++) {
            String[] e = (String[]) shopRows.elementAt(i);
            // "apps" takes every entry not tagged games, so entries with an empty or unknown field
            // 3 land in Apps.
            boolean ok = cat.equals("games") ? isGame(e) : cat.equals("upd") ? hasUpd(e) : !isGame(e);
            if (ok) {
                String ha = haveVer(col(e, 1));
                // Example: installed "1.2" with shop version "1.3" gives "[UPDATE]"; an equal
                // version gives "[installed]"; nothing recorded gives no mark.
                String mark = ha.length() > 0 ? (newer(col(e, 2), ha) ? "  [UPDATE]" : "  [installed]") : "";
                shopList.append(col(e, 1) + " " + col(e, 2) + mark, isGame(e) ? icGames : icApps);
                shopIdx.addElement(new Integer(i));
            }
        }
        // A category that is empty shows a three-second note and returns to the shop home instead
        // of an empty list.
        if (shopIdx.size() == 0) { // zabezpieczenie: nigdy pusta lista
            Alert a = new Alert("SymbianShop", "Nothing here yet.", null, AlertType.INFO);
            a.setTimeout(3000);
            display.setCurrent(a, shopHome);
            return;
        }
        shopList.addCommand(cBack);
        shopList.setCommandListener(this);
        display.setCurrent(shopList);
    }

    private void showApp(int idx) {
        // Turns the list position into the shopRows index through shopIdx. Fields are id, name,
        // version, category, description, main link, backup link and size in KB.
        shopItem = (String[]) shopRows.elementAt(((Integer) shopIdx.elementAt(idx)).intValue());
        form = new Form(col(shopItem, 1));
        String ha = haveVer(col(shopItem, 1));
        boolean upd = ha.length() > 0 && newer(col(shopItem, 2), ha);
        Image ic = isGame(shopItem) ? icGames : icApps;
        if (ic != null) form.append(ic);
        form.append("  " + (isGame(shopItem) ? "Game" : "App") + "  -  version "
                  + col(shopItem, 2) + "  -  " + col(shopItem, 7) + " KB\n");
        if (ha.length() > 0)
            form.append(upd ? "NEW: you have " + ha + ", a newer version is available.\n"
                            : "You have the latest version (" + ha + ").\n");
        form.append("\n");
        form.append(col(shopItem, 4) + "\n\n"); // opis
        form.append("Tap " + (upd ? "Update" : "Install") + ". When the phone asks, allow the download and accept the installation.");
        // Install and Update run the same handler in commandAction; only the label changes.
        form.addCommand(upd ? cUpdate : cInstall);
        form.addCommand(cBack);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    // rozdzielczosc ekranu telefonu -> serwer dobierze obrazek pod niego
    private String scr() {
        try {
            // A throwaway full-screen Canvas is never shown and only reports the usable screen
            // size. Example result: "w=240&h=320". Any failure sends an empty query, and the
            // server decides.
            Canvas cv = new Canvas() { protected void paint(Graphics g) {} };
            cv.setFullScreenMode(true);
            return "w=" + cv.getWidth() + "&h=" + cv.getHeight();
        } catch (Throwable t) { return ""; }
    }

    private void showWalls() {
        if (icWall == null) icWall = ic("/ic_wall.png");
        // Wallpapers keep their own copy of rows, as shopRows does, so showWall can index them
        // after other fetches.
        wallRows = rows;
        if (wallRows.size() == 0) { showError("No wallpapers yet - come back soon."); return; }
        wallList = new List("Wallpapers", List.IMPLICIT);
        for (int i = 0; i < wallRows.size(); i++)
            wallList.append(col((String[]) wallRows.elementAt(i), 1), icWall);
        wallList.addCommand(cRefresh);
        wallList.addCommand(cBack);
        wallList.setCommandListener(this);
        display.setCurrent(wallList);
    }

    private void showWall(int idx) {
        // Fields used: 1 is the title, 2 the preview and this-phone link, 3 the other-size link,
        // and 5 and 6 the size labels shown under the preview.
        wallItem = (String[]) wallRows.elementAt(idx);
        form = new Form(col(wallItem, 1));
        form.append("Loading preview...");
        form.addCommand(cWallS);
        form.addCommand(cWallL);
        form.addCommand(cBack);
        form.setCommandListener(this);
        display.setCurrent(form);
        // podglad ladowany w tle
        new Thread(new WallImg(this, col(wallItem, 2), form)).start();
    }

    /**
     * Runs off the UI thread and changes only the form passed in. It reads wallItem for the size
     * labels, so it uses whatever wallpaper is selected when the download ends.
     */
    void loadWall(String u, Form f) {
        HttpConnection c = null; InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(u);
            c.setRequestMethod(HttpConnection.GET);
            if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
            in = c.openInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) bo.write(buf, 0, n);
            byte[] b = bo.toByteArray();
            // A reply that is not a decodable image throws here and ends in the catch, which shows
            // the reason in place of the preview.
            Image im = Image.createImage(b, 0, b.length);
            f.deleteAll();
            f.append(im);
            f.append("\nFor this phone: " + col(wallItem, 5) + "\nOther size: " + col(wallItem, 6)
                   + "\nThe browser opens the picture: choose Save, then Set as wallpaper (Gallery > Options > Use image).");
        } catch (Throwable t) {
            try { f.deleteAll();
                f.append("No preview (" + t.getMessage() + ").\nYou can still use Get 240x320 / Get 240x400."); }
            catch (Throwable x) { }
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) { }
            try { if (c != null) c.close(); } catch (Exception e) { }
        }
    }

    // jaka wersja JUZ zainstalowana: dla samej SymbianRevive z manifestu
    // (getAppProperty), dla reszty z magazynu RMS
    private String haveVer(String path) {
        // The app itself is matched by name and reports the MIDlet-Version from its descriptor. If
        // that property is missing, it falls back to the stored list like any other entry.
        if (path.indexOf("SymbianRevive") >= 0) {
            String own = getAppProperty("MIDlet-Version");
            if (own != null && own.length() > 0) return own;
        }
        return instVer(path);
    }

    /**
     * Record "ainst" holds entries as "|name~version" one after another. Example: in
     * "|Foo~1.2|Bar~3" the lookup for Bar finds p 8, so the version starts at 8 + 3 + 2 = 13 and
     * reads "3".
     */
    private String instVer(String path) {
        String s = loadRec("ainst");
        int p = s.indexOf("|" + path + "~");
        if (p < 0) return "";
        int b = p + path.length() + 2;
        int e = s.indexOf("|", b);
        return e < 0 ? s.substring(b) : s.substring(b, e);
    }

    /**
     * Drops any old entry for the name, then appends the new one at the end. Example: setting Foo
     * to 1.3 in "|Foo~1.2|Bar~3" saves "|Bar~3|Foo~1.3".
     */
    private void setInst(String path, String ver) {
        String s = loadRec("ainst");
        // usun stary wpis tej apki jesli byl
        String out = "";
        int p = s.indexOf("|" + path + "~");
        if (p >= 0) {
            int e = s.indexOf("|", p + 1);
            out = s.substring(0, p) + (e < 0 ? "" : s.substring(e));
        } else out = s;
        saveRec("ainst", out + "|" + path + "~" + ver);
    }

    // a nowsza od b, porownanie po czesciach przedzielonych kropka (liczbowo)
    private boolean newer(String a, String b) {
        int i = 0, j = 0;
        for (;;) {
            if (i >= a.length() && j >= b.length()) return false;
            int x = 0, y = 0;
            while (i < a.length() && a.charAt(i) != '.') { char c = a.charAt(i); if (c >= '0' && c <= '9') x = x * 10 + (c - '0'); i++; }
            while (j < b.length() && b.charAt(j) != '.') { char c = b.charAt(j); if (c >= '0' && c <= '9') y = y * 10 + (c - '0'); j++; }
            // Steps past the dot, or past the end when a string has no more parts, so each pass
            // compares the next part of both versions.
            i++; j++; // pomin kropke
            if (x > y) return true;
            if (x < y) return false;
        }
    }

    // cicho sprawdza sklep; jak jest nowsza wersja czegos zainstalowanego, pokazuje ekran aktualizacji
    void checkUpdates() {
        String body = "";
        boolean got = false;
        for (int i = 0; i < BASES.length && !got; i++) {
            try { body = fetch(BASES[(baseIx + i) % BASES.length] + "shop"); got = true;
                  baseIx = (baseIx + i) % BASES.length; }
            catch (Exception e) { }
        }
        if (!got) return;
        Vector rs = new Vector();
        int i = 0;
        while (i < body.length()) {
            int e = body.indexOf('\n', i); if (e < 0) e = body.length();
            String line = body.substring(i, e);
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') line = line.substring(0, line.length() - 1);
            i = e + 1;
            if (line.length() > 0) rs.addElement(split(line));
        }
        StringBuffer up = new StringBuffer();
        String[] first = null;
        for (int n = 0; n < rs.size(); n++) {
            String[] e = (String[]) rs.elementAt(n);
            String ha = haveVer(col(e, 1));
            // Collects every installed entry with a newer shop version. All are listed in the
            // text, but only the first becomes shopItem, so Update installs that one.
            if (ha.length() > 0 && newer(col(e, 2), ha)) {
                if (first == null) first = e;
                up.append(col(e, 1) + " " + col(e, 2) + "\n");
            }
        }
        if (first == null) return;
        // job is private and is set only by go, so it is empty only while nothing has been started
        // since launch. Once the user opens any screen, this notice never appears.
        if (job.length() > 0) return;   // user juz cos robi - nie przeszkadzaj
        shopItem = first;
        // shopList is null at this point unless the shop was opened, so Back from this form falls
        // to the menu.
        back = menu;
        form = new Form("Update available");
        form.append("New version:\n" + up.toString() + "\nTap Update to download it. The phone will ask you to confirm the installation.");
        form.addCommand(cUpdate);
        form.addCommand(cBack);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private void open(String url) {
        if (url == null || url.length() == 0) { showError("No link."); return; }
        // platformRequest returning true means the phone cannot open the link while the app runs,
        // so the app ends itself to let it proceed.
        try { if (platformRequest(url)) notifyDestroyed(); } // telefon chce zamknac apke przed otwarciem linku
        catch (Exception e) { showError("Cannot open the link."); }
    }

    // --- kolo ---
    private String cc(int i) { return col(split(circ), i); } // 0=nazwa 1=kod 2=mojId 3=mojTok

    /**
     * Every circle request after create or join carries these three values from the saved circle.
     */
    private String cauth() { return "code=" + enc(cc(1)) + "&mid=" + enc(cc(2)) + "&tok=" + enc(cc(3)); }

    private void openCircle() {
        if (circ.length() == 0) {
            circStart = new List("Circle", List.IMPLICIT);
            circStart.append("Create a new circle", null);
            circStart.append("Join with a code", null);
            circStart.addCommand(cBack);
            circStart.setCommandListener(this);
            display.setCurrent(circStart);
            return;
        }
        go("cget", cauth());
    }

    private void circDone(String j) {
        // Only cget may answer with no rows, which shows an empty member list; every other circle
        // action needs a reply row.
        if (rows.size() == 0 && !j.equals("cget")) { showError("No answer."); return; }
        if (j.equals("ccreate") || j.equals("cjoin")) {
            String[] h = row(0); // pola 1..3: kod|mojId|tok
            // The reply row holds the code, member id and token in fields 1 to 3; the name comes
            // from tmpName, typed before the request.
            circ = tmpName + "|" + col(h, 1) + "|" + col(h, 2) + "|" + col(h, 3);
            saveRec("acirc", circ);
            go("cget", cauth()); // od razu pokaz kolo
            return;
        }
        // A status or chat change triggers a fresh cget, so the member list shows the change.
        if (j.equals("cping") || j.equals("csay")) { go("cget", cauth()); return; }
        // Leaving needs no screen: commandAction has already shown the menu and cleared the saved
        // circle.
        if (j.equals("cleave")) return;
        showCircle();
    }

    private void showCircle() {
        circList = new List("Circle " + cc(1), List.IMPLICIT);
        circList.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i = 0; i < rows.size(); i++) {
            String[] e = row(i);
            // A cget reply mixes rows: "M" rows are members and "C" rows are chat lines, read by
            // showChat from the same rows.
            if (!col(e, 0).equals("M")) continue;
            String t = col(e, 1);
            // A field 4 of "1" marks the member's SOS, which is put in front of the name.
            if (col(e, 4).equals("1")) t = "SOS! " + t;
            if (col(e, 2).length() > 0) t += " - " + col(e, 2);
            t += " (" + col(e, 3) + ")";
            circList.append(t, null);
        }
        circList.addCommand(cStatus);
        circList.addCommand(cChat);
        circList.addCommand(cRefresh);
        circList.addCommand(cCode);
        circList.addCommand(cLeave);
        circList.addCommand(cBack);
        circList.setCommandListener(this);
        display.setCurrent(circList);
    }

    /**
     * Uses the rows of the last cget without a new fetch, so new messages appear after a refresh
     * or after sending.
     */
    private void showChat() {
        form = new Form("Chat");
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            String[] e = row(i);
            if (!col(e, 0).equals("C")) continue;
            form.append(col(e, 3) + " " + col(e, 1) + ": " + col(e, 2) + "\n");
            n++;
        }
        if (n == 0) form.append("No messages yet.");
        form.addCommand(cSend);
        form.addCommand(cBack);
        form.setCommandListener(this);
        circChat = true;
        display.setCurrent(form);
    }

    private void showStatusList() {
        statList = new List("My status", List.IMPLICIT);
        for (int i = 0; i < STAT.length; i++) statList.append(STAT[i], null);
        statList.addCommand(cBack);
        statList.setCommandListener(this);
        display.setCurrent(statList);
    }

    /**
     * The order of checks matters: several screens share the single form field, so Back and form
     * commands are told apart by which item or flag is set.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cExit) { notifyDestroyed(); return; }
        if (c == cAbout) {
            Alert al = new Alert("SymbianRevive",
                "SymbianRevive 1.0.1 by Example Studio. Weather, news, money, Aeroverse, family circle and an app store for Symbian and other old Nokia phones. Data: Open-Meteo, NBP, Google News.",
                null, AlertType.INFO);
            al.setTimeout(Alert.FOREVER);
            display.setCurrent(al, menu);
            return;
        }
        // Every command on the loading form, Back being the only one, abandons the request by
        // raising gen, so the worker's later answer is dropped.
        if (d == loading) { gen++; display.setCurrent(backTo()); return; } // watek leci sobie w koncu sam
        if (c == cBack) {
            if (d == input) { display.setCurrent(backTo()); return; }
            // Checked first so an open app detail returns to its category list. Clearing shopItem
            // keeps a later form from being taken for an app page.
            if (d == form && shopItem != null && shopList != null) {
                display.setCurrent(shopList); shopItem = null; return; // do listy apek w tym tabie
            }
            if (d == form && wallItem != null && wallList != null) {
                display.setCurrent(wallList); wallItem = null; return;
            }
            if (d == shopList && shopHome != null) { display.setCurrent(shopHome); return; }
            if (d == wallList && shopHome != null) { display.setCurrent(shopHome); return; }
            if (d == form && newsList != null && job.equals("news") && newsOpen) {
                newsOpen = false; display.setCurrent(newsList); return;
            }
            if (d == form && liveList != null && job.equals("live") && liveOpen) {
                liveOpen = false; display.setCurrent(liveList); return;
            }
            // When the app was started straight into the shop, its home is the first screen, so
            // Back there exits.
            if (d == shopHome && firstJob().equals("shop")) { notifyDestroyed(); return; } // ostatnia strona = wyjdz z apki
            if (d == form && circChat && circList != null) { circChat = false; display.setCurrent(circList); return; }
            if (d == statList && circList != null) { display.setCurrent(circList); return; }
            // Fallback Back for weather, circle and the rest: return to the menu and reset back
            // and the selected app.
            display.setCurrent(menu); back = menu; shopItem = null; return;
        }
        if (d == menu) {
            // Positions match the six entries appended in startApp.
            int s = menu.getSelectedIndex();
            back = menu;
            if (s == 0) openWeather();
            else if (s == 1) go("news", "");
            else if (s == 2) openMoney();
            else if (s == 3) go("live", "");
            else if (s == 4) go("shop", "");
            else if (s == 5) openCircle();
            return;
        }
        if (d == input) {
            String v = input.getString();
            if (v == null) v = "";
            while (v.length() > 0 && v.charAt(0) == ' ') v = v.substring(1);
            if (v.length() == 0) return;
            if (pendingMode.equals("city")) go("geo", "q=" + enc(v));
            else if (pendingMode.equals("ccname")) { tmpName = v; go("ccreate", "name=" + enc(v)); }
            else if (pendingMode.equals("cjname")) { tmpName = v; askText("Circle code (6 characters)", "ccode"); }
            else if (pendingMode.equals("ccode")) go("cjoin", "name=" + enc(tmpName) + "&code=" + enc(v));
            else if (pendingMode.equals("csay")) go("csay", cauth() + "&txt=" + enc(v));
            else { pickCur = false; go("money", "base=" + enc(cur) + "&amt=" + enc(v)); }
            return;
        }
        if (d == geoList) {
            String[] t = row(geoList.getSelectedIndex());
            // Geo results have the name in field 0 and coordinates in fields 2 and 3, saved as
            // "name|lat|lon" for openWeather.
            saveCity(col(t, 0) + "|" + col(t, 2) + "|" + col(t, 3)); // name|lat|lon
            openWeather();
            return;
        }
        if (d == circStart) {
            if (circStart.getSelectedIndex() == 0) askText("Your name", "ccname");
            else askText("Your name", "cjname");
            return;
        }
        if (d == circList) {
            if (c == cRefresh) go("cget", cauth());
            else if (c == cStatus) showStatusList();
            else if (c == cChat) showChat();
            else if (c == cCode) {
                Alert al = new Alert("Circle code", "Give this code to people who should join: " + cc(1), null, AlertType.INFO);
                al.setTimeout(Alert.FOREVER);
                display.setCurrent(al, circList);
            }
            else if (c == cLeave) { go("cleave", cauth()); circ = ""; saveRec("acirc", ""); display.setCurrent(menu); back = menu; }
            return;
        }
        if (d == statList) {
            int i = statList.getSelectedIndex();
            String a = cauth();
            // Example: index 2 sends msg with "At school"; 5 sends an empty msg to clear the
            // status; 6 sends sos=1 and 7 sends sos=0.
            String q = i <= 4 ? a + "&msg=" + enc(STAT[i])
                    : i == 5 ? a + "&msg="
                    : i == 6 ? a + "&sos=1" : a + "&sos=0";
            go("cping", q);
            return;
        }
        if (d == form && c == cSend) { askText("Message", "csay"); return; }
        // Refresh and Change city on the shared form come only from the weather screen, which is
        // the one form given those commands.
        if (d == form && c == cRefresh) { openWeather(); return; }
        if (d == form && c == cCity) { askText("Your city", "city"); return; }
        if (d == form && (c == cInstall || c == cUpdate)) { // Install i Update, ten sam flow
            if (shopItem != null) {
                String dl = col(shopItem, 5);
                if (dl.length() == 0) dl = col(shopItem, 6); // zapasowy link
                // The version is recorded as installed before the link opens, so the shop marks it
                // even if the download is cancelled.
                setInst(col(shopItem, 1), col(shopItem, 2));
                open(dl);
            }
            return;
        }
        if (d == form && (c == cOpen)) {
            open(newsLink); return;
        }
        if (d == form && (c == cWallS || c == cWallL)) {
            // For this phone opens field 2, the link also used for the preview; Other size opens
            // field 3.
            if (wallItem != null) open(col(wallItem, c == cWallS ? 2 : 3)); return;
        }
        if (d == newsList) {
            if (c == cRefresh) { go("news", ""); return; }
            String[] t = row(newsList.getSelectedIndex());
            // News rows hold the title in field 0, the link in field 1 and the text in field 2.
            newsLink = col(t, 1);
            form = new Form("News");
            form.append(col(t, 0) + "\n\n" + col(t, 2));
            form.addCommand(cOpen);
            form.addCommand(cBack);
            form.setCommandListener(this);
            newsOpen = true;
            display.setCurrent(form);
            return;
        }
        if (d == moneyList) {
            // Refresh repeats the last query, amount included, so a converted list stays
            // converted.
            if (c == cRefresh) { go("money", arg); return; }
            if (c == cConvert) { askText("Amount in " + cur, "money"); return; }
            // Switches to pick mode on the rows already loaded, without a fetch.
            if (c == cCur) { pickCur = true; showMoney(); return; }
            // Only a selection in pick mode does anything; in rate mode the indexes do not match
            // rows.
            if (pickCur && c == List.SELECT_COMMAND) {
                int is = moneyList.getSelectedIndex();
                if (is >= 0 && is < rows.size()) {
                    cur = col(row(is), 0);
                    saveRec("acur", cur);
                    pickCur = false;
                    go("money", "base=" + enc(cur));
                }
                return;
            }
            return;
        }
        if (d == liveList) {
            if (c == cRefresh) { go("live", ""); return; }
            String[] t = row(liveList.getSelectedIndex());
            form = new Form("Aeroverse");
            form.append(col(t, 0) + "\n\n" + col(t, 1));
            form.addCommand(cBack);
            form.setCommandListener(this);
            liveOpen = true;
            display.setCurrent(form);
            return;
        }
        if (d == shopHome) {
            if (c == cRefresh) { back = menu; go("shop", ""); return; }
            String key = (String) homeKeys.elementAt(shopHome.getSelectedIndex());
            // Wallpapers need a fetch sized for this screen; the other categories are built from
            // shopRows already loaded.
            if (key.equals("walls")) { back = shopHome; go("walls", scr()); } // dobierze rozdzielczosc
            else openCat(key);
            return;
        }
        if (d == wallList) {
            if (c == cRefresh) { back = shopHome; go("walls", scr()); return; }
            showWall(wallList.getSelectedIndex());
            return;
        }
        if (d == shopList) {
            showApp(shopList.getSelectedIndex());
            return;
        }
    }
}
