import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Test helper: one MIDlet of the suite started in MicroEmulator without a screen, used as a person would. */
class Phone {
    static final String JAD = "src/main/resources/META-INF/MANIFEST.MF";
    static HttpServer web;
    static StringBuffer urls = new StringBuffer(); // what the MIDlet handed to the phone (platformRequest)
    final MIDlet m;

    // the stand-in service of stubs/, reached through the proxy settings as on the start line
    static void web() throws Exception {
        if (web != null) return;
        web = Backend.start(0);
        proxy(web.getAddress().getPort());
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) { urls.append(text + "\n"); }
        });
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    // the file RMS (under target/, see pom.xml) keeps what a MIDlet saved for the next start
    static void wipeRms() throws Exception {
        File d = new File(System.getProperty("user.home"), ".microemulator");
        if (d.exists()) Files.walk(d.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    Phone(String cls, String jad, String rms) {
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", cls, "--propertiesjad", jad });
        m = MIDletBridge.getCurrentMIDlet();
    }

    Phone(String cls) { this(cls, JAD, "memory"); }

    // SymbianRevive started, its menu on the screen
    static Phone menu() throws Exception {
        Phone p = new Phone("SymbianRevive");
        p.waitFor("Circle (family)");
        return p;
    }

    // waits until the MIDlet has handed url to the phone
    static void opened(String url) throws InterruptedException {
        for (int i = 0; i < 50 && urls.indexOf(url) < 0; i++) Thread.sleep(100);
        assertTrue(urls.toString(), urls.indexOf(url) >= 0);
    }

    Displayable screen() { return Display.getDisplay(m).getCurrent(); }

    static String text(Displayable d) {
        if (d == null) return "";
        StringBuffer b = new StringBuffer(d.getTitle() + "\n");
        if (d instanceof Alert) b.append(((Alert) d).getString());
        if (d instanceof List) for (int i = 0; i < ((List) d).size(); i++) b.append(((List) d).getString(i) + "\n");
        if (d instanceof Form) for (int i = 0; i < ((Form) d).size(); i++)
            if (((Form) d).get(i) instanceof StringItem) b.append(((StringItem) ((Form) d).get(i)).getText());
        return b.toString();
    }

    // waits for a screen that shows s (title, items or alert text) and gives its text
    String waitFor(String s) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            String t = text(screen());
            if (t.indexOf(s) >= 0) return t;
            Thread.sleep(100);
        }
        fail("no \"" + s + "\" on the screen, which shows:\n" + text(screen()));
        return null;
    }

    static Object call(Displayable d, String name) throws Exception {
        Method x = Displayable.class.getDeclaredMethod(name);
        x.setAccessible(true);
        return x.invoke(d);
    }

    void fire(Command c) throws Exception {
        Displayable d = screen();
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
    }

    void press(String label) throws Exception {
        for (int n = 0; n < 50; n++, Thread.sleep(100)) {
            Vector cs = (Vector) call(screen(), "getCommands");
            for (int i = 0; i < cs.size(); i++)
                if (((Command) cs.elementAt(i)).getLabel().equals(label)) { fire((Command) cs.elementAt(i)); return; }
        }
        fail("no command " + label + " on:\n" + text(screen()));
    }

    void dismiss() throws Exception { fire(Alert.DISMISS_COMMAND); }

    // picks the first item of the list that contains s, once such a list is on the screen
    void pick(String s) throws Exception {
        for (int n = 0; n < 300; n++, Thread.sleep(100)) {
            if (!(screen() instanceof List)) continue;
            List l = (List) screen();
            for (int i = 0; i < l.size(); i++)
                if (l.getString(i).indexOf(s) >= 0) { l.setSelectedIndex(i, true); fire(List.SELECT_COMMAND); return; }
        }
        fail("no item " + s + " in:\n" + text(screen()));
    }

    void type(String s) throws Exception {
        for (int i = 0; i < 50 && !(screen() instanceof TextBox); i++) Thread.sleep(100);
        ((TextBox) screen()).setString(s);
        press("OK");
    }

    ImageItem picture() {
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof ImageItem) return (ImageItem) f.get(i);
        return null;
    }
}
