package com.drasavo.gestao;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.drasavo.gestao";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 154;
    public static final String VERSION_NAME = "0.10.10-beta01";
    public static final String MELTUR_API_BASE_URL = "https://api-dev.example";
    public static final boolean DEMO_MODE = false;
    public static final boolean TEST_DISTRIBUTION = false;
    public static final String VEPC_API_BASE_URL = "https://api-dev.example";
    public static final String VEPC_UPDATE_ALLOWED_HOSTS = "updates.example,api-dev.example,updates-alt.example";
    public static final String VEPC_UPDATE_CHANNEL = "comercial";
    public static final String VEPC_UPDATE_MANIFEST_URL = "https://updates.example/atualizacoes/manifesto-comercial.json";
}
