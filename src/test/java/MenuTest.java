/*
 * Starts SymbianRevive and checks its main menu, the About alert and Exit.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void menuAboutAndExit() throws Exception {
        Phone p = Phone.menu();
        String menu = Phone.text(p.screen());
        assertTrue(menu, menu.indexOf("Weather\nNews\nMoney\nAeroverse\nSymbianShop - apps\n") >= 0);
        p.press("About");
        p.waitFor("SymbianRevive 1.0.1");
        p.dismiss();
        p.waitFor("Circle (family)");
        p.press("Exit");
        // Exit ends the MIDlet, so the emulator no longer reports it as the current one.
        assertNotSame(p.m, MIDletBridge.getCurrentMIDlet());
    }
}
