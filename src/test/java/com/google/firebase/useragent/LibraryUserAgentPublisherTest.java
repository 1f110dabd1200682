/*
 * Builds a Firebase ComponentRuntime from the given LibraryVersion set entries plus
 * LibraryUserAgentPublisher's component. It then reads the user agent string that the runtime's
 * UserAgentPublisher produces, made of name/version pairs joined by spaces.
 */
package com.google.firebase.useragent;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRuntime;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Executor;

/** Runs in name order: the registry is process-wide, and the first test needs it empty. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryUserAgentPublisherTest {

    private static UserAgentPublisher publisher(LibraryVersion... versions) {
        // One slot beyond the versions holds the publisher's own component.
        Component<?>[] components = new Component<?>[versions.length + 1];
        for (int i = 0; i < versions.length; i++) {
            components[i] = Component.intoSet(versions[i], LibraryVersion.class);
        }
        components[versions.length] = LibraryUserAgentPublisher.component();
        // Runs any work that the runtime hands to its executor on the calling thread.
        Executor direct = Runnable::run;
        return new ComponentRuntime(direct, Collections.<ComponentRegistrar>emptyList(), components).get(UserAgentPublisher.class);
    }

    @Test
    public void componentJoinsInjectedVersions() {
        String userAgent = publisher(new LibraryVersion("fire-core", "19.0.0"), new LibraryVersion("kotlin", "1.3.71")).getUserAgent();
        // Set order is not fixed, so the pairs are compared as a set, and the length check rules
        // out extra separators.
        assertEquals(new HashSet<>(Arrays.asList("fire-core/19.0.0", "kotlin/1.3.71")), new HashSet<>(Arrays.asList(userAgent.split(" "))));
        assertEquals("fire-core/19.0.0 kotlin/1.3.71".length(), userAgent.length());
        assertEquals("", publisher().getUserAgent());
    }

    @Test
    public void registeredVersionIsReadAtCallTime() {
        UserAgentPublisher publisher = publisher(new LibraryVersion("fire-core", "19.0.0"));
        // Registered after the publisher was built, yet present in its output below.
        LibraryVersionRegistry.getInstance().registerVersion("fire-db", "2.0");
        LibraryVersionRegistry.getInstance().registerVersion("fire-gcs", "3.1");
        assertEquals("fire-core/19.0.0 fire-db/2.0 fire-gcs/3.1", publisher.getUserAgent());
    }
}
