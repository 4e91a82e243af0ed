package br.com.zalranix.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.example.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "0.19.1";
  public static final String API_BASE_URL = "${zalranix.apiBaseUrl}";
  public static final String BRAND_NAME = "Acme Stream";
  public static final String BRAND_PRIMARY = "#16A36A";
  public static final String CONNECT_API_KEY = "${zalranix.connectApiKey}";
  public static final String RADIO_BROWSER_SERVERS = "${zalranix.radioBrowserServers}";
}
