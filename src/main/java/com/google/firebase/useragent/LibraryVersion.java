package com.google.firebase.useragent;

import androidx.annotation.NonNull;

/**
 * A library name and its version, one entry of the user-agent string.
 */
public class LibraryVersion {

  /**
   * equals is not overridden, so two instances with the same name and version are distinct.
   */
  @NonNull private final String libraryName;

  @NonNull private final String version;

  public LibraryVersion(@NonNull String libraryName, @NonNull String version) {
    this.libraryName = libraryName;
    this.version = version;
  }

  @NonNull
  public String getLibraryName() {
    return libraryName;
  }

  @NonNull
  public String getVersion() {
    return version;
  }
}
