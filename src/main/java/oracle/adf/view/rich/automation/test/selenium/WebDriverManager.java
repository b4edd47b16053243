/*
 * Builds, tracks and tears down one Selenium WebDriver for a test, picking either a local driver
 * class or a RemoteWebDriver aimed at a hub from the Browser's type and remote flag. getInstance
 * goes through createWebDriverInstance to _buildWebDriver, which either hands off to
 * _buildRemoteWebDriver or dispatches to one of the protected create* methods. Each of these fills
 * in DesiredCapabilities, adds SEVERE-level browser logging through _setLogging and constructs the
 * driver. The result is kept in _currentWebdriver, and local Chrome also leaves a
 * ChromeDriverService in _chromeService. releaseInstance closes the windows, quits the driver and
 * stops that service, clearing both fields. Only one driver is tracked, so a second getInstance
 * replaces the reference without quitting the earlier driver.
 */
package oracle.adf.view.rich.automation.test.selenium;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adf.view.rich.automation.test.Browser;

import org.openqa.selenium.Alert;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Platform;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.firefox.GeckoDriverService;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.net.PortProber;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariOptions;

public class WebDriverManager {
    
    /**
     * Name of a system property read by _enableFirefoxNativeEvents. Any value other than "false"
     * (case-insensitive), including no value at all, enables native events for local Firefox.
     */
    public static final String ENABLE_FIREFOR_NATIVE_EVENTS = "enable.firefox.native.events";
    /**
     * Driver most recently built by createWebDriverInstance. quitWebDriver's finally block resets
     * it to null whether or not quit succeeds.
     */
    private WebDriver _currentWebdriver;
    /**
     * Assigned only by _createChromeService for local Chrome, and stopped and nulled together with
     * the driver in quitWebDriver.
     */
    private ChromeDriverService _chromeService;
    /**
     * System property holding a fixed ChromeDriverService port. It is parsed with Integer.valueOf,
     * so a non-numeric value throws NumberFormatException, and _buildWebDriver wraps that in a
     * RuntimeException.
     */
    private static final String _CHROME_SERVER_PORT_PROPERTY = "chrome.driver.port";

    private static final String _REMOTE_IPHONE_DRIVER_URL = "http://%s/wd/hub";
    private static final Logger _LOG = Logger.getLogger(WebDriverManager.class.getName());

    public WebDriverManager() {
        super();
    }

    /**
     * Always builds a fresh driver and never hands back one that already exists.
     */
    public WebDriver getInstance(Browser browser) {
        return createWebDriverInstance(browser);
    }

    /**
     * With no current driver, closeOpenWindows returns at once and quitWebDriver only stops any
     * Chrome service still held.
     */
    public void releaseInstance() {
        shutdownInstance();
    }


    protected WebDriver createWebDriverInstance(Browser browser) {
        _LOG.fine("createWebDriverInstance()");
        // Stored before it is returned so that shutdownInstance can find it later. If
        // _buildWebDriver throws, the assignment never happens and the previous reference stays in
        // place.
        _currentWebdriver = _buildWebDriver(browser);

        _LOG.fine("createWebDriverInstance() END");
        return _currentWebdriver;
    }

    protected void shutdownInstance() {
            _LOG.fine("shutdownInstance()");
            // Windows are closed while the session is still alive, and only then is the session
            // quit. closeOpenWindows may already have called quitWebDriver, in which case the
            // second call finds a null driver and does nothing.
            closeOpenWindows();
            quitWebDriver();
            _LOG.fine("shutdownInstance() END");
    }

    protected void closeOpenWindows() {
        _LOG.fine("closeOpenWindows()");
        WebDriver webDriver = getCurrentWebdriver();
        if (webDriver == null) {
            _LOG.fine("closeOpenWindows() - webDriver is null");
            return;
        }

        // Only remote sessions are checked by platform. Because ANY is grouped with the Windows
        // family, a remote Chrome that reports platform ANY also takes the quit path.
        if (webDriver instanceof RemoteWebDriver) {
            Capabilities cap = ((RemoteWebDriver)webDriver).getCapabilities();
            switch (cap.getPlatform()) {
                case WINDOWS:
                case ANY:
                case VISTA:
                case XP:
                case WIN8:
                    // Browser name is matched by case-insensitive substring, so "Chrome" and
                    // "googlechrome" both count.
                    if (cap.getBrowserName() != null && cap.getBrowserName().toLowerCase().contains("chrome")) {
                        // Remote Chrome on Windows: quit the driver instead of closing each window
                        _LOG.fine("quit call for chrome... ");
                        quitWebDriver();
                        // The driver is already quit and cleared here, so returning skips the
                        // per-window loop, which would otherwise act on a dead session.
                        return;
                    }
                    break;
                default:
            }
        }
        try {
            // A WebDriverException from getWindowHandles, or from switching to or closing a
            // window, escapes the inner try and reaches the outer catch. That quits the driver and
            // leaves any remaining handles unvisited.
            Set<String> windowHandles = webDriver.getWindowHandles();
            _LOG.fine("try to close all windows... ");
            for (String handle : windowHandles) {
                // Subclasses can keep chosen windows open through this hook; those handles are
                // skipped and left open.
                if (!canCloseWindow(handle)) {
                    continue;
                }
                _LOG.fine("closing handle: " + handle);
                // Switching focus before calling close makes that particular handle the one being
                // closed.
                webDriver.switchTo().window(handle).close();
                if (isSafariDriver(webDriver)) {
                    // no alert handling for Safari
                    continue;
                }

                try {
                    // no alert handling for PhantomJS
                    if (!(webDriver instanceof PhantomJSDriver)) {
                        _LOG.fine("try closing alert if any... ");
                        _LOG.fine("webDriver.switchTo(): " + webDriver.switchTo());
                        // Accepts an alert that closing the window may have raised. When there is
                        // no alert, the lookup throws WebDriverException, which the catch below
                        // swallows so the loop moves on to the next handle.
                        Alert alert = webDriver.switchTo().alert();
                        if (alert != null) {
                            alert.accept();
                        }
                    }
                } catch (WebDriverException e) {
                    _LOG.fine("Exception when try closing alert if any... Ignore");
                    //ignore;
                }
            }

        } catch (WebDriverException e) {
            //When there is some issue getting the window handles,
            //just quit the driver
            _LOG.fine("call quit as there is an exception..");
            quitWebDriver();
        }
        _LOG.fine("closeOpenWindows() END");
    }

    /**
     * Default hook that approves every handle, so every window is closed unless a subclass
     * overrides it.
     */
    protected boolean canCloseWindow(String windowHandle) {
        return true;
    }

    /**
     * The finally block clears the driver reference and stops the Chrome service even when quit
     * throws. Only WebDriverException is swallowed; any other runtime exception still propagates
     * after the cleanup runs.
     */
    protected void quitWebDriver() {
        try {
            _LOG.fine("quitWebDriver()");
            WebDriver wd = getCurrentWebdriver();
            if (wd != null) {
                _LOG.fine("call wd.quit()");
                wd.quit();
            }
        } catch (WebDriverException e) {
            // ignore;
            _LOG.fine("an exception occured for call wd.quit(). Ignoring");
        } finally {
            _currentWebdriver = null;
            if (getChromeService() != null) {
                _LOG.fine("stopping chrome service.. ");

                getChromeService().stop();
                // Nulled after stopping, so a later quit or createChromeDriver does not reuse a
                // stopped service.
                _chromeService = null;

            }
        }
        _LOG.fine("quitWebDriver() END");
    }

    protected WebDriver getCurrentWebdriver() {
        return _currentWebdriver;
    }

    protected ChromeDriverService getChromeService() {
        return _chromeService;
    }
    
    protected WebDriver createSafariDriver(Browser browser) {
        _LOG.fine("createSafariDriver()");
        // IGNORE leaves unexpected alerts open instead of dismissing them automatically. That
        // keeps them in place for the alert handling in closeOpenWindows.
        DesiredCapabilities cpb = DesiredCapabilities.safari();
        cpb.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
        cpb = _setLogging(cpb);
        // SafariDriver(Capabilities) keeps only the "safari.options" entry; SafariOptions keeps them all.
        return new SafariDriver(new SafariOptions(cpb));
    }

    /**
     * The Android driver is not supported; always throws.
     */
    protected WebDriver createAndroidDriver(Browser browser) {
        // Inside _buildWebDriver this is caught and rethrown as a RuntimeException naming the
        // browser.
        throw new UnsupportedOperationException("AndroidDriver is not supported as of WebDriver 2.40");
    }

    protected WebDriver createFirefoxDriver(Browser browser) {
        _LOG.fine("Creating RichFirefoxProfile and DesiredCapabilities for FirefoxDriver.");
        DesiredCapabilities cpb = DesiredCapabilities.firefox();
                              // Marionette selects the geckodriver-based protocol for Firefox.
                              cpb.setCapability("marionette", true);
                              cpb = _setLogging(cpb);
                              // The flag comes from the ENABLE_FIREFOR_NATIVE_EVENTS system
                              // property, and the chosen setting is logged at INFO level.
                              cpb.setCapability(CapabilityType.HAS_NATIVE_EVENTS, _enableFirefoxNativeEvents());
        _LOG.fine("DesiredCapabilities created");

        FirefoxProfile profile = new FirefoxProfile();
                       // Both script run-time limits are set to 120 seconds before Firefox reports
                       // a slow script. Turning off beforeunload prevents leave-page prompts from
                       // blocking window close.
                       profile.setPreference("dom.max_script_run_time", 120);
                       profile.setPreference("dom.max_chrome_script_run_time", 120);
                       profile.setPreference("dom.disable_beforeunload", true);
        FirefoxOptions options = new FirefoxOptions();
                       options.setProfile(profile);
        _LOG.fine("FirefoxProfile created");

        // A non-null executable pins the Firefox binary through a dedicated GeckoDriverService.
        // With null, the driver finds Firefox by its own default lookup.
        String executable = browser.getExecutable();
        FirefoxDriver driver;
        if (executable != null) {
            _LOG.fine("Creating new FirefoxDriver using browser executable provided: " + executable);
            GeckoDriverService.Builder builder = new GeckoDriverService.Builder();
                                       builder.usingFirefoxBinary(new FirefoxBinary(new File(executable)));
            // merge combines the profile-bearing options with the capabilities into a single
            // options object for the driver.
            driver = new FirefoxDriver(builder.build(), options.merge(cpb));
        } else {
            _LOG.fine("Creating new FirefoxDriver using new FirefoxBinary");
            driver = new FirefoxDriver(options.merge(cpb));
        }
        return driver;
    }
    
    protected WebDriver createInternetExplorerDriver(Browser browser) {
        _LOG.fine("Creating new InternetExplorerDriver");
        DesiredCapabilities cpb = DesiredCapabilities.internetExplorer();
        cpb.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
        cpb = _setLogging(cpb);
        // Internet Explorer and Edge follow the same pattern as Safari: alert behaviour IGNORE,
        // logging, then the plain constructor with no separate service.
        return new InternetExplorerDriver(cpb);
    }
    
    protected WebDriver createEdgeDriver(Browser browser) {
        _LOG.fine("Creating new EdgeDriver");
        DesiredCapabilities cpb = DesiredCapabilities.edge();
        cpb.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
        cpb = _setLogging(cpb);
        return new EdgeDriver(cpb);
    }

     
    protected WebDriver createChromeDriver(Browser browser) {
        // unlike other driver types, we need a ChromeDriver service for creating a driver instance
        _createChromeService();

        _LOG.fine("Creating new ChromeDriver");
        DesiredCapabilities cpb = DesiredCapabilities.chrome();
        cpb.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
        cpb = _setLogging(cpb);
        // _createChromeService either returns the running service, builds a new one or throws, so
        // the driver gets bound to that service. quitWebDriver later stops that same service.
        return (getChromeService() != null) ? new ChromeDriver(getChromeService(), cpb) : new ChromeDriver(cpb);
    }


    protected boolean isSafariDriver(WebDriver wd) {
        // Covers a local SafariDriver, and also a remote session whose browser name contains
        // "safari" in any letter case.
        return (wd instanceof SafariDriver) ||
            (wd instanceof RemoteWebDriver && ((RemoteWebDriver)wd).getCapabilities().getBrowserName().toLowerCase().contains("safari"));
    }


    /**
     * Connects to a remote iPhone driver; the browser executable holds the host and port.
     */
    protected WebDriver createIPhoneDriver(Browser browser) {
        try {
            // The Browser executable field carries "host:port" here rather than a file path.
            String hostWithPort = browser.getExecutable();
            URL urlToHost = new URL(String.format(_REMOTE_IPHONE_DRIVER_URL, hostWithPort));
            DesiredCapabilities cpb = DesiredCapabilities.iphone();
            cpb.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
            cpb = _setLogging(cpb);
            return new RemoteWebDriver(urlToHost, cpb);
        } catch (MalformedURLException e) {
            // Wrapped as unchecked; _buildWebDriver then wraps it again with the browser name.
            throw new IllegalArgumentException(e);
        }
    }

    protected WebDriver createPhantomJSDriver(Browser browser) {
        DesiredCapabilities cpb = DesiredCapabilities.phantomjs();
                            // For PhantomJS the Browser executable is the path to the phantomjs
                            // binary, passed as a capability.
                            cpb.setCapability(PhantomJSDriverService.PHANTOMJS_EXECUTABLE_PATH_PROPERTY, browser.getExecutable());
                            // present a Chrome user agent
                            cpb.setCapability(PhantomJSDriverService.PHANTOMJS_PAGE_SETTINGS_PREFIX+"userAgent",
                                              "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");
                            cpb = _setLogging(cpb);
        PhantomJSDriver driver = new PhantomJSDriver(cpb);
                        // The headless window gets a fixed 1400x900 size so that page layout does
                        // not rely on the driver's default window size.
                        driver.manage().window().setSize(new Dimension(1400, 900));
                  return driver;
    }

    /**
     * The remote path calls none of the protected create* hooks, so subclass overrides of those
     * have no effect here. PHANTOMJS has no case and reaches the default branch, which throws.
     */
    private WebDriver _buildRemoteWebDriver(Browser browser) {
        _LOG.fine("_buildRemoteWebDriver()");
        DesiredCapabilities capability = null;
        switch (browser.getBrowserType()) {
        case CHROME:
            capability = DesiredCapabilities.chrome();
            capability.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
            break;
        case SAFARI:
            capability = DesiredCapabilities.safari();
            capability.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
            break;
        case INTERNET_EXPLORER: 
            capability = DesiredCapabilities.internetExplorer();
            // Only Internet Explorer asks the hub to require window focus. Firefox, unlike the
            // other types, gets a profile and no alert-behaviour setting.
            capability.setCapability("requireWindowFocus", true);
            capability.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
            break;
        case EDGE: 
            capability = DesiredCapabilities.edge();
            capability.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
            break;   
        case FIREFOX:
            capability = DesiredCapabilities.firefox();
            
            FirefoxProfile fp = new FirefoxProfile();
            fp.setPreference("dom.max_script_run_time", 120);
            fp.setPreference("dom.max_chrome_script_run_time", 120);
            fp.setPreference("dom.disable_beforeunload", true);
            capability.setCapability(FirefoxDriver.PROFILE, fp);
            break;
        case ANDROID_BROWSER:
            capability = DesiredCapabilities.android();
            capability.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
            break;
        case IOS_SAFARI:
            capability = DesiredCapabilities.ipad();
            capability.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, UnexpectedAlertBehaviour.IGNORE);
            break;
        default:
            throw new IllegalArgumentException("Unknown browser type");
        }
        // Version and platform are applied only when the Browser supplies them; otherwise the
        // values from the DesiredCapabilities factory remain.
        String browserVersion = browser.getBrowserVersion();
        if (browserVersion != null) {
            capability.setVersion(browserVersion);
        }
        Platform platform = browser.getPlatform();
        if (platform != null) {
            capability.setPlatform(platform);
        }
        capability = _setLogging(capability);
        _LOG.fine("_buildRemoteWebDriver() END");
        // The hub URL comes straight from the Browser, so a null value goes through the
        // RemoteWebDriver constructor unchecked here.
        return new RemoteWebDriver(browser.getHubUrl(), capability);
    }

    /**
     * Checks for a remote browser before the type switch, so remote browsers never reach the local
     * factories. A type with no case leaves webdriver null, and that null is returned and stored.
     */
    private WebDriver _buildWebDriver(Browser browser) {
        _LOG.fine("_buildWebDriver()");
        WebDriver webdriver = null;
        try {
            // Remote browsers get a RemoteWebDriver connected to the hub
            if (browser.isRemoteBrowser()) {
                return _buildRemoteWebDriver(browser);
            }
            
            _LOG.fine("Building new WebDriver instance for browser: " + browser);
            switch (browser.getBrowserType()) {

            case CHROME:
                webdriver = createChromeDriver(browser);
                break;
            case SAFARI:
                webdriver = createSafariDriver(browser);
                break;
            case INTERNET_EXPLORER:
                webdriver = createInternetExplorerDriver(browser);
                break;
            case EDGE:
                webdriver = createEdgeDriver(browser);
                break;
            case FIREFOX:
                webdriver = createFirefoxDriver(browser);
                break;
            case ANDROID_BROWSER:
                webdriver = createAndroidDriver(browser);
                break;
            case IOS_SAFARI:
                webdriver = createIPhoneDriver(browser);
                break;
            case PHANTOMJS:
                webdriver = createPhantomJSDriver(browser);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            // Any failure is logged as severe, including a missing chromedriver, the Android
            // branch and driver start-up errors. It is then rethrown as a RuntimeException
            // carrying the browser's display name and the cause's message.
            String message =
                String.format("Failed to create instance of '%s' due to an error. Bailing out. The current test will fail." +
                                                     " Exception message: '%s'", browser.getBrowserType().getDisplayName(),
                              e.getMessage());
            _LOG.severe(message);
            e.printStackTrace();
            throw new RuntimeException(message, e);
        }
        _LOG.fine("_buildWebDriver() END");
        return webdriver;
    }

    /**
     * Reuses the existing service only while it is running. A stopped one is replaced by a newly
     * built service, and the builder does not start it itself.
     */
    private ChromeDriverService _createChromeService() {
        if (getChromeService() != null && getChromeService().isRunning()) {
            //chromservice already running
            _LOG.fine("ChromeDriverService already running...");
            return getChromeService();
        }
        _LOG.fine("Creating new ChromeDriverService");
        ChromeDriverService.Builder builder = new ChromeDriverService.Builder();
        // Uses the webdriver.chrome.driver system property when it is set; only when it is absent
        // is the file system searched.
        String exePath = System.getProperty("webdriver.chrome.driver");

        if (exePath == null) {
            _LOG.fine("Finding executable at " + exePath);
            exePath = _findExecutable("chromedriver");
        }

        if (exePath == null) {
            StringBuilder message = new StringBuilder("Could not locate 'chromedriver'.");
            message.append("Please ensure that the executable is present in system PATH.\n").
                append("Alternatively you may also point to chromedriver by setting the '").
                append(ChromeDriverService.CHROME_DRIVER_EXE_PROPERTY).
                append("' system property.\n").
                append("Please refer http://code.google.com/p/selenium/wiki/ChromeDriver for information on how to setup ChromeDriver.");
            _LOG.severe(message.toString());
            throw new IllegalStateException(message.toString());
        }

        // Comes either from the chrome.driver.port property or from a free port found by probing,
        // as traced in _getChromeServerPort.
        Integer chromeServerPort = _getChromeServerPort();
        _LOG.fine(String.format("Building ChromeDriverService using path '%s' on port '%s'", exePath, chromeServerPort));
        builder.usingDriverExecutable(new File(exePath));
        _chromeService = builder.usingPort(chromeServerPort).build();
        return _chromeService;
    }

    /**
     * Looks for an executable with the given name in the current directory, then in the PATH.
     *
     * @param name
     * @return the executable's path, or null if none is found
     */
    private String _findExecutable(String name) {
        // A bare name is resolved against the working directory, so an executable "chromedriver"
        // there takes priority over PATH.
        File file = new File(name);
        if (file.canExecute()) {
            return name;
        }

        Map<String,String> env = System.getenv();
        // When the exact key "PATH" is missing, the first key equal to "path" ignoring case is
        // used, for environments that spell it differently, such as "Path".
        String path = env.get("PATH");
        if (path == null) {
            for (Map.Entry<String,String> entry : env.entrySet()) {
                if ("path".equalsIgnoreCase(entry.getKey())) {
                    path = entry.getValue();
                    break;
                }
            }
        }

        if (path != null) {
            // On Windows every file is compared by name and tested for executability afterwards.
            // Elsewhere only executable files are considered, and their names must match exactly.
            boolean isWindows = Platform.getCurrent().is(Platform.WINDOWS);
            for (String pathSegment : path.split(File.pathSeparator)) {
                File dir = new File(pathSegment);
                if (dir.isDirectory()) {
                    for (File item : dir.listFiles()) {
                        if (isWindows || item.canExecute()) {
                            String fileName = item.getName();

                            if (isWindows) {
                                if (fileName.equalsIgnoreCase(name) && item.canExecute()) {
                                    return item.getAbsolutePath();
                                }
                                // Check for the same name + a 3 letter extension
                                if (fileName.length() == name.length() + 4 &&
                                    fileName.substring(0, name.length()).equalsIgnoreCase(name)
                                ) {
                                    String tail = fileName.substring(name.length());
                                    if (
                                        (".exe".equalsIgnoreCase(tail) ||
                                         ".bat".equalsIgnoreCase(tail) ||
                                         ".com".equalsIgnoreCase(tail)
                                         ) &&
                                        item.canExecute()
                                    ) {
                                        return item.getAbsolutePath();
                                    }
                                }
                            } else if (name.equals(fileName)) {
                                return item.getAbsolutePath();
                            }
                        }
                    }
                }
            }
        }
        // Reached when the property is unset, no PATH variable exists, or no matching executable
        // was found.
        return null;
    }

    /**
     * If property chrome.driver.port property is set, use that value,
     * otherwise probe for a free port
     *
     * @return
     */
    private Integer _getChromeServerPort() {
        String portFromSysProperty = System.getProperty(_CHROME_SERVER_PORT_PROPERTY);
        // Unset gives PortProber's free port; "9515" gives 9515; any other text throws
        // NumberFormatException.
        return (portFromSysProperty == null) ? PortProber.findFreePort() : Integer.valueOf(portFromSysProperty);
    }

    private boolean _enableFirefoxNativeEvents() {
        // Unset gives null, which is not "false", so native events are enabled. "FALSE" disables
        // them, while "no" still enables them.
        boolean enabled = !"false".equalsIgnoreCase(System.getProperty(ENABLE_FIREFOR_NATIVE_EVENTS));
        if (enabled) {
            _LOG.info("Test running on Firefox will have native events ENABLED.");
        } else {
            _LOG.info("Test running on Firefox will have native events DISABLED.");
        }
        return enabled;
    }

    /**
     * Enables collection of SEVERE browser log entries on the given capabilities.
     * 
     * @param cpb 
     * @return the same capabilities
     */
    private DesiredCapabilities _setLogging(DesiredCapabilities cpb) {
        // Changes the passed capabilities in place and returns the same object, so the
        // reassignments at the call sites keep the same instance.
        LoggingPreferences logs = new LoggingPreferences();
        logs.enable(LogType.BROWSER, Level.SEVERE); 
        cpb.setCapability(CapabilityType.LOGGING_PREFS, logs);
        return cpb;
    }
}
