import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void a_reachesTitle() throws Exception {
        Host.waitFor("title", new Host.Check() { public boolean ok() { return CMIDlet.mCanvas != null && CMIDlet.mCanvas.state == 3; } });
    }
}
