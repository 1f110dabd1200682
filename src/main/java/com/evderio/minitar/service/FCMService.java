/*
 * Firebase messaging service with no overrides, so messages get only the base class handling.
 */
package com.evderio.minitar.service;

import android.annotation.SuppressLint;

import com.google.firebase.messaging.FirebaseMessagingService;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class FCMService extends FirebaseMessagingService {

}
