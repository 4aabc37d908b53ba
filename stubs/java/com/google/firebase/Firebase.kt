// Stand-in for the Firebase Kotlin entry object (com.google.firebase.Firebase of the Firebase
// Kotlin extensions), which the registry doesn't serve with the libraries that use it.
package com.google.firebase

object Firebase
