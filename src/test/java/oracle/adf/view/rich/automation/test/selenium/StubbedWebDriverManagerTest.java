/*
 * Checks how WebDriverManager builds and releases drivers for every browser except the local
 * Chrome, against the stub WebDriver server at stubs/webdriver-stub. One stub process, started
 * once for the class on a free port, serves as the hub and as the iPhone endpoint. Local drivers
 * instead start their own stub through a driver-path property or the Browser executable. Each test
 * records the manager's FINE log messages and the handles passed to canCloseWindow.
 * _assertReleasedFromStub then shows that a session exists on the stub before releaseInstance and
 * is gone after it.
 */
package oracle.adf.view.rich.automation.test.selenium;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.adf.view.rich.automation.test.Browser;
import oracle.adf.view.rich.automation.test.Browser.BrowserType;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Platform;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.net.PortProber;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs the drivers that this machine lacks against the stand-in in stubs/: local Firefox, Edge,
 * Safari and PhantomJS start it as their driver program; the iPhone job and the hub use one
 * started here.
 */
public class StubbedWebDriverManagerTest {

    /**
     * Made absolute so that the path does not depend on the working directory of whatever launches
     * it.
     */
    private static final String _STUB = new File("stubs/webdriver-stub").getAbsolutePath();
    private static Process _server;
    private static int _serverPort;

    private final Properties _savedProperties = (Properties) System.getProperties().clone();
    /** The handles that release asked to close, and those that it may not close. */
    private final List<String> _askedToClose = new ArrayList<>();
    /**
     * A handle in this set makes canCloseWindow answer false, which lets a test check that release
     * leaves that window open.
     */
    private final Set<String> _keptOpen = new HashSet<>();
    private final WebDriverManager _manager = new WebDriverManager() {
        @Override
        protected boolean canCloseWindow(String windowHandle) {
            _askedToClose.add(windowHandle);
            return !_keptOpen.contains(windowHandle);
        }
    };
    /** The messages that WebDriverManager logs, which tell the steps that it took. */
    private final List<String> _log = new ArrayList<>();
    /**
     * Keeps only the raw message text, without level or parameters, so tests can look for exact
     * step messages such as "quit call for chrome... ".
     */
    private final Handler _logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            _log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    /**
     * Kept in a static field because java.util.logging holds loggers only weakly; otherwise the
     * level and handler set on it could be lost.
     */
    private static final Logger _LOGGER = Logger.getLogger(WebDriverManager.class.getName());

    @BeforeClass
    public static void startServer() throws Exception {
        _serverPort = PortProber.findFreePort();
        // inheritIO sends the stub's own output into the test output.
        _server = new ProcessBuilder(_STUB, "--port=" + _serverPort).inheritIO().start();
        // Polls /sessions every 100 ms for up to 200 tries, about 20 seconds, until the stub
        // answers. If it never answers, the loop simply ends and later requests to it fail.
        for (int i = 0; i < 200 && _sessionIds(_hub()) == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopServer() {
        _server.destroy();
    }

    @Before
    public void recordLog() {
        // FINE is needed so that the step messages the tests look for get published; tearDown sets
        // the level back to null, so the logger again inherits its parent's level.
        _LOGGER.setLevel(Level.FINE);
        _LOGGER.addHandler(_logHandler);
    }

    @After
    public void tearDown() {
        _manager.releaseInstance();
        _LOGGER.removeHandler(_logHandler);
        _LOGGER.setLevel(null);
        System.setProperties(_savedProperties);
    }

    @Test
    public void localFirefoxCarriesProfileLoggingBinaryAndNativeEventsSetting() throws Exception {
        System.setProperty("webdriver.gecko.driver", _STUB);
        // With native events set to "false", the capabilities must carry HAS_NATIVE_EVENTS false;
        // the second half of this test clears the property and expects true.
        System.setProperty(WebDriverManager.ENABLE_FIREFOR_NATIVE_EVENTS, "false");
        // "/bin/true" is the Firefox binary here. The stub echoes its own command line as the list
        // stub:args, so its string form, such as "[..., -b, /bin/true]", shows that the binary
        // reached the driver after -b.
        RemoteWebDriver driver = (RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.FIREFOX, "/bin/true", null, null, null));
        assertTrue(driver instanceof FirefoxDriver);
        Capabilities caps = driver.getCapabilities();
        assertEquals(true, caps.getCapability("marionette"));
        assertEquals(false, caps.getCapability(CapabilityType.HAS_NATIVE_EVENTS));
        _assertSevereBrowserLogging(caps);
        // The profile travels as a JSON string inside the capabilities. It must raise both script
        // time limits to 120 and turn off beforeunload prompts.
        FirefoxProfile profile = FirefoxProfile.fromJson((String) caps.getCapability(FirefoxDriver.PROFILE));
        assertEquals(120, profile.getIntegerPreference("dom.max_script_run_time", 0));
        assertEquals(120, profile.getIntegerPreference("dom.max_chrome_script_run_time", 0));
        assertTrue(profile.getBooleanPreference("dom.disable_beforeunload", false));
        String args = String.valueOf(caps.getCapability("stub:args"));
        assertTrue(args, args.contains("-b, /bin/true"));
        _assertReleasedFromStub(driver);

        System.clearProperty(WebDriverManager.ENABLE_FIREFOR_NATIVE_EVENTS);
        // This time no executable is given in the Browser, and the binary comes from the
        // webdriver.firefox.bin property instead.
        System.setProperty("webdriver.firefox.bin", "/bin/true");
        driver = (RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.FIREFOX, null, null, null, null));
        caps = driver.getCapabilities();
        assertEquals(true, caps.getCapability(CapabilityType.HAS_NATIVE_EVENTS));
        _assertReleasedFromStub(driver);
    }

    @Test
    public void localEdgeIgnoresUnexpectedAlerts() throws Exception {
        System.setProperty("webdriver.edge.driver", _STUB);
        RemoteWebDriver driver = (RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.EDGE, null, null, null, null));
        assertTrue(driver instanceof EdgeDriver);
        assertEquals("ignore", driver.getCapabilities().getCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR));
        _assertReleasedFromStub(driver);
    }

    @Test
    public void localSafariIgnoresAlertsAndIsReleasedWithoutTheAlertStep() throws Exception {
        RemoteWebDriver driver = (RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.SAFARI, null, null, null, null));
        assertTrue(driver instanceof SafariDriver);
        assertEquals("ignore", driver.getCapabilities().getCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR));
        String window = driver.getWindowHandle();
        _assertReleasedFromStub(driver);
        // Only the one window is offered to close, and the log must lack the alert-closing step,
        // which release skips for Safari.
        assertEquals(Collections.singletonList(window), _askedToClose);
        assertFalse(_log.contains("try closing alert if any... "));
    }

    @Test
    public void phantomJSPresentsChromeUserAgentInA1400By900Window() throws Exception {
        // For PhantomJS the Browser executable itself is the driver program, so the stub is passed
        // there rather than through a property.
        RemoteWebDriver driver = (RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.PHANTOMJS, _STUB, null, null, null));
        assertTrue(driver instanceof PhantomJSDriver);
        String userAgent = (String) driver.getCapabilities().getCapability("phantomjs.page.settings.userAgent");
        assertTrue(userAgent, userAgent.contains("Chrome/"));
        // The stub opens every window at 800 by 600, so reading 1400 by 900 shows that the manager
        // resized it.
        assertEquals(new Dimension(1400, 900), driver.manage().window().getSize());
        _assertReleasedFromStub(driver);
    }

    @Test
    public void iPhoneIsARemoteSessionOnTheHostAndPortGiven() throws Exception {
        // For IOS_SAFARI the executable is the host:port of the shared stub, and the result must
        // be a plain RemoteWebDriver that asked for browser name iPhone.
        RemoteWebDriver driver = (RemoteWebDriver) _manager.getInstance(
            new Browser(BrowserType.IOS_SAFARI, "localhost:" + _serverPort, null, null, null));
        assertEquals(RemoteWebDriver.class, driver.getClass());
        assertEquals("iPhone", driver.getCapabilities().getBrowserName());
        assertEquals("ignore", driver.getCapabilities().getCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR));
        _assertReleasedFromStub(driver);
    }

    @Test
    public void remoteBrowsersAskTheHubForVersionPlatformAndTheirOwnCapabilities() throws Exception {
        // Runs every type except PHANTOMJS twice: once asking for version 42 on LINUX, and once
        // with neither. The stub returns what it was asked, and an absent version reads as an
        // empty string.
        for (BrowserType type : EnumSet.complementOf(EnumSet.of(BrowserType.PHANTOMJS))) {
            for (boolean specified : new boolean[] { true, false }) {
                RemoteWebDriver driver = (RemoteWebDriver) _manager.getInstance(
                    new Browser(type, null, specified ? "42" : null, specified ? Platform.LINUX : null, _hub()));
                assertEquals(RemoteWebDriver.class, driver.getClass());
                Capabilities caps = driver.getCapabilities();
                assertEquals(type + " version", specified ? "42" : "", caps.getVersion());
                assertEquals(type + " platform", specified, caps.getPlatform() == Platform.LINUX);
                // Only Internet Explorer asks for requireWindowFocus; for every other type the
                // capability must be absent.
                assertEquals(type == BrowserType.INTERNET_EXPLORER ? true : null, caps.getCapability("requireWindowFocus"));
                // Remote Firefox sets no alert behaviour but carries a profile; every other type
                // asks to ignore unexpected alerts.
                if (type == BrowserType.FIREFOX) {
                    assertNull(caps.getCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR));
                    FirefoxProfile profile = FirefoxProfile.fromJson((String) caps.getCapability(FirefoxDriver.PROFILE));
                    assertTrue(profile.getBooleanPreference("dom.disable_beforeunload", false));
                } else {
                    assertEquals(type.toString(), "ignore", caps.getCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR));
                }
                _assertSevereBrowserLogging(caps);
                _assertReleasedFromStub(driver);
            }
        }
        // A remote PhantomJS must be refused, with an IllegalArgumentException as the cause and
        // 'PhantomJS' in the message.
        ChromeWebDriverManagerTest.assertFailsNaming(_manager, new Browser(BrowserType.PHANTOMJS, null, null, null, _hub()),
                                                     "'PhantomJS'", IllegalArgumentException.class);
    }

    @Test
    public void releaseQuitsRemoteWindowsChromeClosesOtherWindowsKeepsRefusedOnesAndSurvivesALostSession() throws Exception {
        // Remote Chrome on WIN8 or on no platform is quit without any window being offered to
        // close, and the log must show the Chrome quit step.
        for (Platform platform : new Platform[] { Platform.WIN8, null }) {
            _assertReleasedFromStub((RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.CHROME, null, null, platform, _hub())));
            assertEquals(Collections.emptyList(), _askedToClose);
            assertTrue(_log.contains("quit call for chrome... "));
            _log.clear();
        }
        // Remote Chrome on LINUX and remote Internet Explorer instead have their one window
        // offered to close, and neither logs the Chrome quit step.
        for (BrowserType type : new BrowserType[] { BrowserType.CHROME, BrowserType.INTERNET_EXPLORER }) {
            RemoteWebDriver driver = (RemoteWebDriver) _manager.getInstance(new Browser(type, null, null, Platform.LINUX, _hub()));
            String window = driver.getWindowHandle();
            _assertReleasedFromStub(driver);
            assertEquals(Collections.singletonList(window), _askedToClose);
            assertFalse(_log.contains("quit call for chrome... "));
            _askedToClose.clear();
        }

        RemoteWebDriver kept = (RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.FIREFOX, null, null, null, _hub()));
        _keptOpen.add(kept.getWindowHandle());
        // canCloseWindow refuses the kept handle, so closeOpenWindows must leave exactly that
        // window open.
        _manager.closeOpenWindows();
        assertEquals(_keptOpen, kept.getWindowHandles());
        _assertReleasedFromStub(kept);
        _askedToClose.clear();

        RemoteWebDriver lost = (RemoteWebDriver) _manager.getInstance(new Browser(BrowserType.FIREFOX, null, null, null, _hub()));
        // Deleting the session directly on the stub makes release meet an invalid session. Release
        // must still drop the driver, offer no window and log the quit-on-exception step.
        HttpURLConnection delete = (HttpURLConnection) new URL(_hub() + "/session/" + lost.getSessionId()).openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(200, delete.getResponseCode());
        _manager.releaseInstance();
        assertNull(_manager.getCurrentWebdriver());
        assertEquals(Collections.emptyList(), _askedToClose);
        assertTrue(_log.contains("call quit as there is an exception.."));
    }

    /**
     * Remote drivers send their commands under /wd/hub, which the stub strips, so this one URL
     * works as the hub address.
     */
    private static URL _hub() throws MalformedURLException {
        return new URL("http://localhost:" + _serverPort + "/wd/hub");
    }

    private static void _assertSevereBrowserLogging(Capabilities caps) {
        LoggingPreferences logging = (LoggingPreferences) caps.getCapability(CapabilityType.LOGGING_PREFS);
        assertEquals(Level.SEVERE, logging.getLevel(LogType.BROWSER));
    }

    /** Releases the driver and shows that the stand-in that held its session holds it no more. */
    private void _assertReleasedFromStub(RemoteWebDriver driver) {
        // The address is taken from the driver, so the check asks the stub that holds this
        // session, whether that is the shared one or one a local driver service started.
        URL address = ((HttpCommandExecutor) driver.getCommandExecutor()).getAddressOfRemoteServer();
        String id = driver.getSessionId().toString();
        assertTrue(_sessionIds(address).contains(id));
        _manager.releaseInstance();
        List<String> left = _sessionIds(address);
        // After release the stub may not answer at all, since a local driver's own process can be
        // gone, so a null list also counts as released.
        assertFalse(left != null && left.contains(id));
    }

    /** The ids of the sessions that the stand-in at the address holds, or null when nothing answers there. */
    @SuppressWarnings("unchecked")
    private static List<String> _sessionIds(URL address) {
        try (InputStream in = new URL(address, "/sessions").openStream()) {
            // The \A delimiter makes next() return the entire answer as one string.
            Map<String, Object> answer = new Json().toType(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Map.class);
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> session : (List<Map<String, Object>>) answer.get("value")) {
                ids.add((String) session.get("id"));
            }
            return ids;
        } catch (IOException e) {
            // Only IOException is caught, so a refused connection gives null while an answer that
            // does not parse fails the test.
            return null;
        }
    }
}
