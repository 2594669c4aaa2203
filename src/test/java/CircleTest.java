/*
 * Walks the family circle feature as two users would, against the local service that Phone.web
 * starts once for all test classes. One phone creates a circle, sets a status and SOS, chats and
 * shows its code, then a second phone joins with that code and leaves. The second test checks that
 * a wrong code leaves no circle behind and that a circle gone from the service is dropped on the
 * phone.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CircleTest {
    @BeforeClass
    public static void web() throws Exception { Phone.web(); }

    @Test
    public void createSosChatThenASecondPhoneJoinsAndLeaves() throws Exception {
        Phone p = Phone.menu();
        p.pick("Circle (family)");
        p.pick("Create a new circle");
        p.type("Ala");
        String c = p.waitFor("Ala (");
        // The title is "Circle " plus the code (see the assertion on q's screen below), so the
        // code runs from index 7 up to the first newline.
        String code = c.substring(7, c.indexOf('\n'));
        assertTrue(c, code.length() == 6);
        p.press("Status / SOS");
        p.pick("At home");
        p.waitFor("Ala - At home (");
        p.press("Status / SOS");
        p.pick("SOS - I need help");
        p.waitFor("SOS! Ala - At home (");
        p.press("Chat");
        p.waitFor("No messages yet.");
        p.press("Send message");
        p.type("Hi all");
        // Sending a message returns to the circle screen, so the chat is opened again below to
        // read the message back.
        p.waitFor("SOS! Ala");
        p.press("Chat");
        p.waitFor("Ala: Hi all");
        p.press("Back");
        p.waitFor("SOS! Ala");
        p.press("Show code");
        p.waitFor("Give this code to people who should join: " + code);

        Phone q = Phone.menu();
        q.pick("Circle (family)");
        q.pick("Join with a code");
        q.type("Ola");
        q.waitFor("Circle code");
        // The code is typed in lower case, so joining must still work when the case differs from
        // what was shown.
        q.type(code.toLowerCase());
        c = q.waitFor("Ola (");
        // The newcomer's screen lists the first member's status with the SOS mark that was set
        // earlier.
        assertTrue(c, c.startsWith("Circle " + code + "\nSOS! Ala - At home ("));
        q.press("Leave circle");
        q.pick("Circle (family)");
        // After leaving, the circle menu offers only create and join again, so the membership is
        // forgotten.
        q.waitFor("Create a new circle\nJoin with a code");
    }

    @Test
    public void aWrongCodeKeepsNothingAndAForgottenCircleIsDropped() throws Exception {
        Phone p = Phone.menu();
        p.pick("Circle (family)");
        p.pick("Join with a code");
        p.type("Ela");
        p.waitFor("Circle code");
        p.type("ZZZZZZ");
        p.waitFor("No circle with code ZZZZZZ");
        p.dismiss();
        p.pick("Circle (family)");
        p.pick("Create a new circle");
        p.type("Ela");
        p.waitFor("Ela (");
        // The lock is the same map lock that Backend.handle takes, so the clear cannot overlap a
        // request that is being answered.
        synchronized (Backend.circles) { Backend.circles.clear(); } // the service restarted
        p.press("Refresh");
        p.waitFor("This circle no longer exists");
        p.dismiss();
        p.pick("Circle (family)");
        // After the error is dismissed, the circle menu shows create again, which means the phone
        // has forgotten the dead circle.
        p.waitFor("Create a new circle");
    }
}
