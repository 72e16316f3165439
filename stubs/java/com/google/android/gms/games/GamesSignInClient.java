// Stand-in for Play Games Services v2 (com.google.android.gms.games, not served on Maven Central): called members only.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface GamesSignInClient {
    Task<AuthenticationResult> isAuthenticated();

    Task<AuthenticationResult> signIn();
}
