/*
 * Checks how MainCanvas maps key codes to bits through keyToMask, and how each frame turns key
 * events into one-frame pressed and released masks. Every test starts from Game.fresh() with all
 * key masks zeroed and screen set to 99. It then calls keyPressed and keyReleased between frames
 * and reads the private masks by reflection.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

/** MainCanvas turns key events into per-frame pressed and released masks. */
public class KeysTest {
    @Before
    public void idle() throws Exception {
        Game.fresh();
        Game.set(MainCanvas.class, "screen", 99);
    }

    static int mask(int code) {
        return (Integer) Game.call(MainCanvas.class, "keyToMask", code);
    }

    static int pressed() {
        return (Integer) Game.get(MainCanvas.class, "pressedKeys");
    }

    static int released() {
        return (Integer) Game.get(MainCanvas.class, "releasedKeys");
    }

    @Test
    public void eachKeyHasItsOwnBitAndTheScreensMasksMatch() {
        int all = 0;
        // Arrows, fire, back, two more codes, '#', '*' and the digits 0 to 9: twenty codes, each
        // checked for one bit that no earlier code shares.
        int[] codes = {-1, -6, -2, -5, -20, -21, -22, -10, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
        for (int c : codes) {
            assertEquals("one bit for " + c, 1, Integer.bitCount(mask(c)));
            assertEquals("a bit of its own for " + c, 0, all & mask(c));
            all |= mask(c);
        }
        assertEquals(0, mask(65));
        // Each direction pairs an arrow bit with a digit bit: up is 1 plus 512, down 2 plus 32768,
        // left 4 plus 2048, right 8 plus 8192. Confirm is 128 for fire plus 16 for -22.
        assertEquals("up", 513, mask(-1) | mask('2'));
        assertEquals("down", 32770, mask(-6) | mask('8'));
        assertEquals("left", 2052, mask(-2) | mask('4'));
        assertEquals("right", 8200, mask(-5) | mask('6'));
        assertEquals("confirm", 144, mask(-20) | mask(-22));
        assertEquals("back", 32, mask(-21));
        int digits = 0;
        for (char d = '0'; d <= '9'; d++) digits |= mask(d);
        // 261888 is 2^18 minus 2^8, so bits 8 to 17 hold one bit per digit.
        assertEquals(261888, digits);
    }

    @Test
    public void aHeldKeyIsPressedOnceAndReleasedOnce() {
        Game.mc.keyPressed(Game.FIRE);
        Game.frame();
        assertEquals(128, pressed());
        Game.frame();
        assertEquals("held, not pressed again", 0, pressed());
        Game.mc.keyReleased(Game.FIRE);
        Game.frame();
        assertEquals(128, released());
        assertEquals(0, pressed());
    }

    @Test
    public void aTapWithinOneFrameStillCountsOnce() {
        Game.mc.keyPressed(Game.UP);
        Game.mc.keyReleased(Game.UP);
        Game.frame();
        // A press and release before a single frame still give a press in that frame and the
        // release only in the next frame.
        assertEquals(1, pressed());
        Game.frame();
        assertEquals(0, pressed());
        assertEquals(1, released());
    }

    @Test
    public void aNewKeyReplacesTheHeldOneAndASoftKeyRepeats() {
        Game.mc.keyPressed(Game.LEFT);
        Game.frame();
        Game.mc.keyPressed(Game.RIGHT);
        Game.frame();
        // Pressing right while left is held releases left (4) in the same frame that right (8) is
        // pressed.
        assertEquals(8, pressed());
        assertEquals(4, released());
        Game.mc.keyPressed(Game.BACK);
        Game.frame();
        // A second keyPressed for BACK with no release between counts as a new press.
        Game.mc.keyPressed(Game.BACK);
        Game.frame();
        assertEquals("a soft key pressed again counts again", 32, pressed());
    }
}
