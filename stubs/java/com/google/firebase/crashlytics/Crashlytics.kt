// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry
// doesn't serve: the Kotlin accessor Firebase.crashlytics.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()
