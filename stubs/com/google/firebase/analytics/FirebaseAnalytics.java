// Stand-in for the Firebase Analytics class of the same name (Firebase is not served by any
// reachable registry). The app only declares a field of this type; nothing is recorded.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {
}
