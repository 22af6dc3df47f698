// Stand-in for Firebase Authentication: the real one signs in against Google's servers, which no
// host here reaches. Anonymous sign-in makes a user with a new random uid for this process.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signInAnonymously() {
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null);
    }
}
