package com.selsatia.dmr;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.selsatia.dmr.ownertest";

  public static final String BUILD_TYPE = "publicBeta";

  public static final int VERSION_CODE = 66;

  public static final String VERSION_NAME = "0.2.63-cj1-public-beta";

  public static final boolean ACCOUNT_CELLULAR_BETA = true;

  public static final String ACCOUNT_API_BASE_URL = "https://accounts.example/api/v1";

  public static final String CJ1_SIGNED_CONFIG_ED25519_SPKI_SHA256 = "d02428e38ddc45f3cd27f42d64fdb588c9523430e191c26827e5d1647b3150a7";

  public static final String CJ1_SIGNED_CONFIG_ED25519_SPKI_DER_BASE64URL = "MCowBQYDK2VwAyEAzNN74otLZtOU8IKbRe8h0iJzwBd2FeZLkud-dwHyra4";

  public static final String CJ1_SIGNED_CONFIG_KEY_ID = "cj1-config-ed25519-d02428e38ddc45f3";

  public static final boolean CJ1_V012_ARC4_FIELD_VERIFIED = true;

  public static final boolean CJ1_V012_ARC4_TX_TEST_AVAILABLE = true;

  public static final boolean CJ1_V012_ARC4_PUBLIC_BETA = true;

  public static final boolean OWNER_TEST_FIELD_BUILD = false;

  public static final boolean CJ1_V012_ARC4_OWNER_TEST = false;

  public static final String CJ1_V012_ARC4_SPARE_BINDING_SHA256 = "";

  public static final boolean CJ1_V012_SELECTOR1_READBACK_CONFIRMED = true;

  public static final int CJ1_V012_SELECTOR_READBACK_VALUE = 1;

  public static final boolean CJ1_UNVERIFIED_PRIVACY_LAB_WRITE = false;

  public static final boolean CJ1_EXACT_COMJOT_DIRECT_MIC_TX_OWNER_TEST = true;

  public static final boolean CELLULAR_OWNER_TEST_HARNESS = false;

  public static final boolean CJ1_RECORD_PAYLOAD_167_OWNER_TEST = true;

  public static final boolean MESH_OWNER_TEST_CAPTURE = false;

  public static final boolean CJ1_VOICE_OWNER_TEST = true;
}
