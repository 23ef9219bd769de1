/*
 * Stand-in for the Adobe Creative SDK's redirect credentials interface, which no registry serves.
 * Only the member MainApplication implements.
 */
package com.adobe.creativesdk.aviary;

public interface IAdobeAuthRedirectCredentials {

    String getRedirectUri();
}
