/*
 * Publishes a user-agent string made of name/version pairs. The library versions injected through
 * the component container are formatted once, at construction. Each getUserAgent call appends the
 * versions currently held in the shared registry, so versions registered later still appear.
 */
package com.google.firebase.useragent;

import androidx.annotation.NonNull;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryUserAgentPublisher implements UserAgentPublisher {

  @NonNull private final String userAgent;

  @NonNull private final LibraryVersionRegistry libraryVersions;

  LibraryUserAgentPublisher(
      @NonNull Set<LibraryVersion> versions,
      @NonNull LibraryVersionRegistry libraryVersionRegistry) {
    userAgent = buildUserAgent(versions);
    libraryVersions = libraryVersionRegistry;
  }

  @NonNull
  private static String buildUserAgent(@NonNull Set<LibraryVersion> versions) {
    // Joins entries as name/version, separated by single spaces, in the set's iteration order.
    // Versions a 1 and b 2 give a/1 b/2, and an empty set gives an empty string.
    StringBuilder sb = new StringBuilder();

    for (Iterator<LibraryVersion> iterator = versions.iterator(); iterator.hasNext(); ) {
      LibraryVersion version = iterator.next();

      sb.append(version.getLibraryName());
      sb.append('/');
      sb.append(version.getVersion());

      if (iterator.hasNext()) {
        sb.append(' ');
      }
    }

    return sb.toString();
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(
            container ->
                new LibraryUserAgentPublisher(
                    container.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance()))
        .build();
  }

  @Override
  public String getUserAgent() {
    String immutableUserAgent;
    // The string is rebuilt on each call rather than cached, because the registry can gain
    // versions after construction.
    if (libraryVersions.getRegisteredVersions().isEmpty()) {
      // just use `userAgent` (no extra spaces).
      immutableUserAgent = userAgent;
    } else {
      // append the generated version info following the previous version.
      immutableUserAgent = userAgent + ' ' + buildUserAgent(libraryVersions.getRegisteredVersions());
    }
    return immutableUserAgent;
  }
}
