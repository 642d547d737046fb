package app.config;

/**
 * The server bases the app talks to. One holder for every name the callers use.
 *
 * Three bases exist, as the "debugconfig" settings (DebugActivity) name them:
 * {@link #baseUrl} ("baseurl": API, pages and images), {@link #clientBaseUrl} ("clientbaseurl")
 * and {@link #baseLoginUrl} ("baseloginurl": register and forgot-password pages).
 * MApplication resolves them from those settings at start and then calls {@link #followBases()},
 * so every other name below points at the same server.
 */
public final class ApiConfig {

    /** Built-in default server: a placeholder until the debugconfig settings name a server. */
    public static final String DEFAULT_HOST = "https://cards.example/";

    /** Compared with scanned QR text followed by the app id. */
    public static final String playStoreUrl = "https://play.google.com/store/apps/details?id=";

    /**
     * Map-search host (BranchSearchLoader, CardApi place search). MApplication reads it from the
     * debugconfig setting "mapsearchurl", else "baseurl"; with neither set the written host stays.
     */
    public static String mapSearchUrl = "https://search.synera.com/";

    // The three bases (overridden from the debugconfig settings).
    public static String baseUrl = DEFAULT_HOST;
    public static String clientBaseUrl = DEFAULT_HOST;
    public static String baseLoginUrl = DEFAULT_HOST;

    // Derived from the bases by MApplication.
    public static String baseUrlTrimmed = DEFAULT_HOST.substring(0, DEFAULT_HOST.length() - 1);
    public static String clientJsonUrl = DEFAULT_HOST + "clientjson";
    public static String appUrl = DEFAULT_HOST + "app";
    public static String registerUrl = DEFAULT_HOST + "register";
    public static String forgotPasswordUrl = DEFAULT_HOST + "forgotpassword";

    // Names of baseUrl.
    public static String BASE_URL = baseUrl;
    public static String DEFAULT = baseUrl;
    public static String CLIENT_ID = baseUrl;
    public static String CARD_API = baseUrl;
    public static String PUSH_API = baseUrl;
    public static String SERVER_URL = baseUrl;
    public static String PHOTO_CARD_API = baseUrl;
    public static String HELPDESK = baseUrl;
    public static String URL = baseUrl;
    public static String DIR_URL = baseUrl;
    public static String GLOBAL_NAS_URL = baseUrl;
    public static String GLOBAL_NAS_URL2 = baseUrl;
    public static String imageUrl = baseUrl;
    public static String imageBaseUrl = baseUrl;
    public static String appName = baseUrl;
    public static String apiKey = baseUrl;

    // Name of clientBaseUrl.
    public static String homeUrl = clientBaseUrl;

    // Names of baseLoginUrl.
    public static String loginUrl = baseLoginUrl;
    /** Forgot-password page; callers append "&locale=..", so it carries its query mark. */
    public static String FORGOT_PASSWORD_URL = forgotPasswordUrl + "?";

    private ApiConfig() {
    }

    /** Points every other name at the three bases as they now stand. */
    public static void followBases() {
        BASE_URL = baseUrl;
        DEFAULT = baseUrl;
        CLIENT_ID = baseUrl;
        CARD_API = baseUrl;
        PUSH_API = baseUrl;
        SERVER_URL = baseUrl;
        PHOTO_CARD_API = baseUrl;
        HELPDESK = baseUrl;
        URL = baseUrl;
        DIR_URL = baseUrl;
        GLOBAL_NAS_URL = baseUrl;
        GLOBAL_NAS_URL2 = baseUrl;
        imageUrl = baseUrl;
        imageBaseUrl = baseUrl;
        appName = baseUrl;
        apiKey = baseUrl;
        homeUrl = clientBaseUrl;
        loginUrl = baseLoginUrl;
        FORGOT_PASSWORD_URL = forgotPasswordUrl + "?";
    }
}
