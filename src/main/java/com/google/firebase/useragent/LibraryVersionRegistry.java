/*
 * Collects library name and version pairs in one shared instance, guarded by that instance's lock.
 */
package com.google.firebase.useragent;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Process-wide registry of library versions registered at run time, in registration order.
 */
public class LibraryVersionRegistry {

  private static final LibraryVersionRegistry INSTANCE = new LibraryVersionRegistry();

  /**
   * LinkedHashSet keeps registration order; LibraryVersion keeps identity equality, so registering
   * the same pair twice stores two entries.
   */
  private final Set<LibraryVersion> versions = new LinkedHashSet<>();

  @NonNull
  public static LibraryVersionRegistry getInstance() {
    return INSTANCE;
  }

  public synchronized void registerVersion(@NonNull String libraryName, @NonNull String version) {
    versions.add(new LibraryVersion(libraryName, version));
  }

  @NonNull
  public synchronized Set<LibraryVersion> getRegisteredVersions() {
    // Copied under the lock, so callers get a snapshot that later registrations don't change.
    return Collections.unmodifiableSet(new LinkedHashSet<>(versions));
  }
}
