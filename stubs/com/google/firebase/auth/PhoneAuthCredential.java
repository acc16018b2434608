// Stand-in for Firebase Authentication (a sign-in service): a verification id and code, holding the phone
// number they were sent to when the code is the one sent for that id.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String phoneNumber;

    PhoneAuthCredential(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
