// Stand-in for Firebase's core (com.google.firebase.FirebaseApp): initializeApp is logged as "Firebase".
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        Log.i("Firebase", "initializeApp " + context.getPackageName());
        return instance;
    }
}
