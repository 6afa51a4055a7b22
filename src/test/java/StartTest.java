import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** The real start and end: GMidlet as the emulator starts it, on the canvas's own thread. */
public class StartTest {
    @Test
    public void startsAtTitleAndExitSavesProgress() throws Exception {
        Game.boot();
        assertEquals(Arrays.asList("canvas", "title", "menu", "exit", "destroyed"), Game.session);
        assertEquals(3, Game.savedLevel);
    }
}
