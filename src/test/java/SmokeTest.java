import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import static org.junit.Assert.*;

public class SmokeTest {
    @Test
    public void boots() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        GameMIDlet m = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        GameCanvas c = null;
        for (int i = 0; i < 100 && c == null; i++) { Thread.sleep(50); c = (GameCanvas) Display.getDisplay(m).getCurrent(); }
        System.out.println("m=" + m + " c=" + c);
        for (int i = 0; i < 100 && c.currentScreen != 7; i++) Thread.sleep(50);
        System.out.println("screen " + c.currentScreen + " texts " + c.getString(200) + " " + c.getString(4) + " w=" + c.getWidth() + "x" + c.getHeight());
        c.keyPressed(-5);
        for (int i = 0; i < 100 && c.currentScreen != 43; i++) Thread.sleep(50);
        c.keyPressed(-5);
        for (int i = 0; i < 400 && c.currentScreen != 8; i++) Thread.sleep(50);
        System.out.println("screen " + c.currentScreen + " sm mode " + c.soundManager.mode + " p0 " + c.soundManager.players[0] + " p1 " + c.soundManager.players[1] + " img " + c.ballSpriteB + c.scoreIcon + c.pinSprite + c.ballImagesSelected[9]);
        assertEquals(8, c.currentScreen);
    }
}
