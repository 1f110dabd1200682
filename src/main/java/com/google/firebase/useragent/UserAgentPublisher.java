package com.google.firebase.useragent;

/**
 * Publishes the user-agent string of the libraries in use.
 */
public interface UserAgentPublisher {

  String getUserAgent();
}
