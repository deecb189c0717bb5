package com.evtaria.credential;

public final class Credential {
  // Unused; credentials are created through {@link CredentialFactory}
  private Credential() {
  }

  private Credential(String apiKey, byte flag) {
    // Rejects a null key, so every creation path through the factory fails with
    // NullPointerException.
    if (apiKey == null) {
      throw new NullPointerException();
    }
  }

  /**
   * Credential constructor with a package default access modifier so it could be accessed
   * only from {@link CredentialFactory}.
   */
  Credential(String apiKey) {
    this(apiKey, (byte) 0);
  }
}
