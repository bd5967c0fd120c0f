package pe.velveno.paymentagent;

@SuppressWarnings("unused")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "pe.velveno.paymentagent";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.3.4";
    public static final int VERSION_CODE = 8;
    public static final String DEFAULT_BASE_URL = "https://api.payments.example/api/v1/";
    public static final String PANEL_HOST = "panel.payments.example";
    public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID";
}
