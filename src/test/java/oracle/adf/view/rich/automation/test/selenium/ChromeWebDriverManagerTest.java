/*
 * Runs WebDriverManager against a real local Chrome and checks three things. A driver service
 * started without the webdriver.chrome.driver property listens on the chrome.driver.port port and
 * outlives a closed session. releaseInstance closes every window and stops the service. Bad
 * settings or an unsupported browser end in a RuntimeException. Each test gets a fresh manager
 * whose canCloseWindow records handles and allows every close; tearDown releases what is left and
 * restores the system properties.
 */
package oracle.adf.view.rich.automation.test.selenium;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.adf.view.rich.automation.test.Browser;
import oracle.adf.view.rich.automation.test.Browser.BrowserType;

import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.net.PortProber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the local Chrome job and the release on a real chromedriver and Chromium found on PATH.
 */
public class ChromeWebDriverManagerTest {

    private static final Browser _CHROME = new Browser(BrowserType.CHROME, null, null, null, null);

    /**
     * Cloned when JUnit builds the test instance, which it does before each test, so tearDown puts
     * back the properties as they were before this test changed any.
     */
    private final Properties _savedProperties = (Properties) System.getProperties().clone();
    private final List<String> _closedHandles = new ArrayList<>();
    private final WebDriverManager _manager = new WebDriverManager() {
        @Override
        protected boolean canCloseWindow(String windowHandle) {
            _closedHandles.add(windowHandle);
            return true;
        }
    };

    @After
    public void tearDown() {
        _manager.releaseInstance();
        System.setProperties(_savedProperties);
    }

    @Test
    public void chromeFoundOnPathRunsOnThePortPropertyAndReusesItsService() throws Exception {
        System.clearProperty("webdriver.chrome.driver");
        // A port is probed and named in chrome.driver.port first, so the URL check below shows
        // that the manager took its port from that property.
        int port = PortProber.findFreePort();
        System.setProperty("chrome.driver.port", String.valueOf(port));

        WebDriver driver = _manager.getInstance(_CHROME);
        assertTrue(driver instanceof ChromeDriver);
        ChromeDriverService service = _manager.getChromeService();
        assertEquals(new URL("http://localhost:" + port), service.getUrl());
        driver.get("data:text/html,<title>Loaded by chromedriver</title>");
        assertEquals("Loaded by chromedriver", driver.getTitle());
        // Closing the only window ends this session; quit would stop the service as well.
        driver.close();

        // The same manager must open the next session on the very same service object, which is
        // still running.
        WebDriver second = _manager.getInstance(_CHROME);
        assertSame(service, _manager.getChromeService());
        assertTrue(service.isRunning());
        second.get("data:text/html,<title>Second</title>");
        assertEquals("Second", second.getTitle());
    }

    @Test
    public void releaseClosesEveryWindowQuitsAndStopsTheService() throws Exception {
        WebDriver driver = _manager.getInstance(_CHROME);
        ((JavascriptExecutor) driver).executeScript("window.open('about:blank')");
        assertEquals(2, driver.getWindowHandles().size());
        List<String> handles = new ArrayList<>(driver.getWindowHandles());
        // Read before release, since afterwards getChromeService must return null.
        int port = _manager.getChromeService().getUrl().getPort();

        _manager.releaseInstance();
        // Both handles must have been offered to canCloseWindow, in the order that
        // getWindowHandles returned them.
        assertEquals(handles, _closedHandles);
        assertNull(_manager.getCurrentWebdriver());
        assertNull(_manager.getChromeService());
        assertFalse("chromedriver still answers on " + port, _answers(port));

        // Releasing again with nothing held must offer no further windows.
        _manager.releaseInstance();
        assertEquals(2, _closedHandles.size());
    }

    @Test
    public void chromeFailuresAndAndroidEndInRuntimeExceptions() {
        System.setProperty("webdriver.chrome.driver", "/nonexistent/chromedriver");
        assertFailsNaming(_manager, _CHROME, "'Chrome'", IllegalStateException.class);
        System.clearProperty("webdriver.chrome.driver");
        // The driver path is cleared first, so parsing the port is the only failure and the
        // NumberFormatException cause is the one this case tests.
        System.setProperty("chrome.driver.port", "not-a-port");
        assertFailsNaming(_manager, _CHROME, "'Chrome'", NumberFormatException.class);
        assertFailsNaming(_manager, new Browser(BrowserType.ANDROID_BROWSER, null, null, null, null), "'Android Browser'",
                          UnsupportedOperationException.class);
    }

    /** Asserts that getInstance fails with a RuntimeException that names the browser, caused by the given type. */
    static void assertFailsNaming(WebDriverManager manager, Browser browser, String named,
                                  Class<? extends Exception> cause) {
        try {
            manager.getInstance(browser);
            fail("getInstance should fail for " + browser);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(named));
            assertTrue(String.valueOf(e.getCause()), cause.isInstance(e.getCause()));
        }
        // Whatever failed, the manager must hold no current driver afterwards.
        assertNull(manager.getCurrentWebdriver());
    }

    /**
     * True when a TCP connection to localhost on the port succeeds; any IOException, such as a
     * refused connection, means nothing listens there.
     */
    private static boolean _answers(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
