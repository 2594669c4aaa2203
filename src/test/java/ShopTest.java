/*
 * Checks the shop's categories, marking an app as installed, the update check at start, wallpaper
 * sizes that match the screen, and SymbianShop started on its own. Phone.web serves all of these,
 * and Phone.opened catches the URLs handed to the phone.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ShopTest {
    @BeforeClass
    public static void web() throws Exception { Phone.web(); }

    @Test
    public void installAnAppThenItIsMarkedInstalled() throws Exception {
        Phone p = Phone.menu();
        p.pick("SymbianShop - apps");
        String h = p.waitFor("Apps (3)");
        assertTrue(h, h.startsWith("SymbianShop\nApps (3)\nGames (2)\nWallpapers\n"));
        p.pick("Apps");
        p.waitFor("Apps\nSymbianRevive 1.0.1  [installed]\nOpera Mini 4.5.2\nPocket Notes 2.1\n");
        p.pick("Opera Mini");
        p.waitFor("App  -  version 4.5.2  -  110 KB");
        p.press("Install");
        // Install hands the app's .jad URL to the phone, and from then on the list marks the app
        // as installed.
        Phone.opened("http://primary.example/symbian/dl/opera.jad");
        p.press("Back");
        p.waitFor("Pocket Notes 2.1");
        p.press("Back");
        p.pick("Apps");
        p.waitFor("Opera Mini 4.5.2  [installed]");
        p.press("Back");
        p.pick("Games");
        p.waitFor("Games\nSnake Classic 1.3\nPocket Chess 2.0.3\n");
    }

    @Test
    public void updateCheckAtStartFindsANewerSuite() throws Exception {
        // A copy of the manifest with 1.0.1 changed to 1.0.0 makes the suite older than the listed
        // 1.0.1, so the check at start offers an update.
        String old = new String(Files.readAllBytes(Paths.get(Phone.JAD)), "UTF-8").replace("1.0.1", "1.0.0");
        Files.write(Paths.get("target/old.MF"), old.getBytes("UTF-8"));
        Phone p = new Phone("SymbianRevive", "target/old.MF", "memory");
        String u = p.waitFor("Update available");
        assertTrue(u, u.indexOf("New version:\nSymbianRevive 1.0.1\n") >= 0);
        p.press("Back");
        p.pick("SymbianShop - apps");
        p.pick("Updates (1)");
        p.waitFor("Updates\nSymbianRevive 1.0.1  [UPDATE]\n");
    }

    @Test
    public void wallpaperForThisScreen() throws Exception {
        Phone p = Phone.menu();
        p.pick("SymbianShop - apps");
        p.pick("Wallpapers");
        p.pick("Baltic Sea");
        String f = p.waitFor("For this phone: ");
        Image im = p.picture().getImage();
        String size = im.getWidth() + "x" + im.getHeight();
        // The other size is 240x320 when this screen is 240x400, and 240x400 for any other screen.
        assertTrue(f, f.indexOf("For this phone: " + size + "\nOther size: " + (size.equals("240x400") ? "240x320" : "240x400")) >= 0);
        p.press("For this phone");
        // The download URL carries this screen's own width and height.
        Phone.opened("wall?id=sea&w=" + im.getWidth() + "&h=" + im.getHeight());
    }

    @Test
    public void symbianShopStartsInTheShopAndBackLeaves() throws Exception {
        Phone p = new Phone("SymbianShop");
        p.waitFor("SymbianShop\nApps (3)");
        p.press("Back");
        // Back in SymbianShop ends the MIDlet, and the loop waits up to 5 s for the emulator to
        // let it go.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == p.m; i++) Thread.sleep(100);
        assertNotSame(p.m, MIDletBridge.getCurrentMIDlet());
    }
}
