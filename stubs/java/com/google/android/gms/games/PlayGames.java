// Stand-in for Play Games Services v2 (com.google.android.gms.games, not served on Maven Central): called members only.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The player's account: signIn signs in unless a test made sign-in fail (setSignInFails).
 */
public final class PlayGames {
    private static boolean signedIn;
    private static boolean signInFails;

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> isAuthenticated() {
                return Tasks.forResult(new AuthenticationResult(signedIn));
            }

            @Override
            public Task<AuthenticationResult> signIn() {
                signedIn = !signInFails;
                return Tasks.forResult(new AuthenticationResult(signedIn));
            }
        };
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }

    public static void setSignInFails(boolean fails) {
        signInFails = fails;
    }

    public static void reset() {
        signedIn = false;
        signInFails = false;
        SnapshotsClient.reset();
    }
}
