// Stand-in for Firebase Authentication (a sign-in service): a signed-in user with a fresh uid,
// anonymous or known by a phone number; it has no name or email.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser implements UserInfo {

    private final String uid = UUID.randomUUID().toString();
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
