/*
 * Stand-in for the Adobe Creative SDK's sign-in credentials interface, which no registry serves.
 * Only the members MainApplication implements.
 */
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {

    String getClientID();

    String getClientSecret();
}
