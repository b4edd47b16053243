/*
 * Holds a fixed description of the browser a test needs. It has a BrowserType, whose display name
 * labels it, and an optional executable, version, platform and hub URL. All of these are set once
 * in the constructor and only read afterwards. Whether a hub URL is present decides
 * isRemoteBrowser, so the same class describes both local and remote browsers.
 */
package oracle.adf.view.rich.automation.test;

import java.net.URL;

import org.openqa.selenium.Platform;

/**
 * Describes the browser that a test runs in: its type, and optionally a driver or browser
 * executable, a version, a platform and the URL of a Selenium hub for a remote browser.
 */
public class Browser {

    /**
     * Each constant carries the readable name that toString prints first; for example,
     * INTERNET_EXPLORER gives "Internet Explorer".
     */
    public enum BrowserType {
        CHROME("Chrome"),
        SAFARI("Safari"),
        INTERNET_EXPLORER("Internet Explorer"),
        EDGE("Edge"),
        FIREFOX("Firefox"),
        ANDROID_BROWSER("Android Browser"),
        IOS_SAFARI("iOS Safari"),
        PHANTOMJS("PhantomJS");

        private final String _displayName;

        BrowserType(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    private final BrowserType _browserType;
    private final String _executable;
    private final String _browserVersion;
    private final Platform _platform;
    private final URL _hubUrl;

    /**
     * @param browserType the kind of browser
     * @param executable a driver or browser binary, or for IOS_SAFARI the host:port of the remote
     *                   iPhone driver; may be null
     * @param browserVersion the version a hub should match; may be null
     * @param platform the platform a hub should match; may be null
     * @param hubUrl the Selenium hub of a remote browser; null for a local one
     */
    public Browser(BrowserType browserType, String executable, String browserVersion, Platform platform, URL hubUrl) {
        _browserType = browserType;
        _executable = executable;
        _browserVersion = browserVersion;
        _platform = platform;
        _hubUrl = hubUrl;
    }

    public BrowserType getBrowserType() {
        return _browserType;
    }

    public String getExecutable() {
        return _executable;
    }

    public String getBrowserVersion() {
        return _browserVersion;
    }

    public Platform getPlatform() {
        return _platform;
    }

    public URL getHubUrl() {
        return _hubUrl;
    }

    /**
     * A browser counts as remote exactly when a hub URL was given; version and platform play no
     * part in this test.
     */
    public boolean isRemoteBrowser() {
        return _hubUrl != null;
    }

    @Override
    public String toString() {
        // Null fields print as "null". A local Chrome with nothing else set gives "Chrome
        // [executable=null, version=null, platform=null, hub=null]".
        return String.format("%s [executable=%s, version=%s, platform=%s, hub=%s]", _browserType.getDisplayName(),
                             _executable, _browserVersion, _platform, _hubUrl);
    }
}
