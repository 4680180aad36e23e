package com.pelnovia.util;

/** Receives the result of a {@link VersionVerifier} check. */
public interface VersionVerifierCallback {
  void userHasCurrentVersion();

  void userHasOldVersion(String message, String description, String[] newFeatures);

  /**
   * Called when the check itself fails, rather than finding the version current or old.
   */
  void errorCheckingVersion(String error);
}
