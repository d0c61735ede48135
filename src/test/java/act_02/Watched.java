package act_02;

import static act_02.Phone.faults;
import static act_02.Phone.watchConsole;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;

/** A test class whose game must print no caught fault (a paint's "ex =...bug" and the like):
 * a screen that does is broken. */
abstract class Watched {
    @BeforeClass
    public static void watch() {
        watchConsole();
    }

    @After
    public void noFaultPrinted() {
        assertEquals(Collections.emptyList(), faults());
    }
}
