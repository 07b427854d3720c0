// Stand-in of Firebase Auth (not served here): the signed-in account, its uid, e-mail and ID token.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /**
     * The token is "token-<uid>", the form the server stand-in (stubs/servidor) reads. The account
     * must still exist in the accounts file; otherwise it fails as Firebase does.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        // forceRefresh is ignored here, while Firebase then fetches a fresh token from its
        // service.
        val conta = ContasFirebase.porEmail(email.orEmpty())
        if (conta == null || conta.uid != uid) {
            return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            )
        }
        return Tasks.forResult(GetTokenResult("token-$uid"))
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)
