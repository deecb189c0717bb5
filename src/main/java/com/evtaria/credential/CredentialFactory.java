package com.evtaria.credential;

/**
 * This class is responsible for creating Credentials.
 * Clients should use the static method
 * {@link CredentialFactory#create(String)}.
 */
public final class CredentialFactory {

  /**
   * A null apiKey throws NullPointerException from the Credential constructor.
   */
  public static Credential create(String apiKey) {
    return new Credential(apiKey);
  }
}
