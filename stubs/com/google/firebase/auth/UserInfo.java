// Stand-in for Firebase Authentication (a sign-in service): a user's profile.
package com.google.firebase.auth;

public interface UserInfo {

    String getUid();

    String getDisplayName();

    String getEmail();

    String getPhoneNumber();
}
