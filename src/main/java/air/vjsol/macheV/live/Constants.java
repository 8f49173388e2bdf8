package air.vjsol.macheV.live;

/**
 * Server addresses and build-wide settings. Every host comes from the one setting HOST (system
 * property "macheV.server"), so the app reaches whichever server that names.
 */
public class Constants {

    public static final String HOST = System.getProperty("macheV.server", "http://localhost:8765");

    public static final String BASE_DOMAIN = HOST;
    public static final String BASE_URL = HOST;
    public static final String SITE_DOMAIN = HOST;
    public static final String URL_SITE_DOMAIN_AUTH = HOST;

    /**
     * The app version is appended. Must not contain "/app/", which marks bridge calls.
     */
    public static final String APP_HOME_URL = HOST + "/webapp/?version=";

    public static final String URL_TWITTER_LOGIN = HOST + "/sns/twitter/login/";
    public static final String URL_GOOGLE_LOGIN = HOST + "/sns/google/login/";
    public static final String URL_FACEBOOK_LOGIN = HOST + "/sns/facebook/login/";
    public static final String URL_LINE_LOGIN = HOST + "/sns/line/login/";
    public static final String URL_RAKUTEN_LOGIN = HOST + "/sns/rakuten/login/";

    /**
     * The member id is appended directly.
     */
    public static final String TWITTER_ACCESS = HOST + "/sns/twitter/access/?male_member_id=";

    /**
     * The talent id is appended directly.
     */
    public static final String REFERRAL = HOST + "/referral/?talent_id=";

    public static final String UPLOAD_URL = HOST + "/upload/";

    /**
     * "stg" or "live".
     */
    public static final String env = "live";

    public static final int VIDEO_BIT_RATE = 1500;

    /**
     * Set while the point purchase screen is loading; cleared from the side menu.
     */
    public static boolean PURCHASE_LOADING = false;
}
