// Stand-in of Firebase Auth (not served here): e-mail/password sign-in against the accounts in
// stubs/contas-firebase.properties (system property "firebase.contas" gives another path).
// Lines read "e-mail = senha;uid". Failures carry the error codes of the real service.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set
    var languageCode: String? = null
    private val ouvintes = CopyOnWriteArrayList<AuthStateListener>()
    private val principal = Handler(Looper.getMainLooper())

    /** As in Firebase, the listener is also called once with the current state. */
    fun addAuthStateListener(listener: AuthStateListener) {
        ouvintes.add(listener)
        principal.post { if (listener in ouvintes) listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        ouvintes.remove(listener)
    }

    /**
     * Completes at once, with currentUser set before it returns. Firebase instead signs in over
     * the network and completes the task later.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val emailNormalizado = email.trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(emailNormalizado).matches()) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            )
        }
        val conta = ContasFirebase.porEmail(emailNormalizado) ?: return Tasks.forException(
            FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        )
        if (conta.senha != password) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
            )
        }
        val usuario = FirebaseUser(conta.uid, conta.email)
        currentUser = usuario
        avisarOuvintes()
        return Tasks.forResult(AuthResult(usuario))
    }

    /**
     * Sends no e-mail and only checks the address and the accounts file. Firebase instead asks its
     * service to send the reset message.
     */
    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(
                FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            )
        }
        if (ContasFirebase.porEmail(email) == null) {
            return Tasks.forException(
                FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            )
        }
        return Tasks.forResult(null)
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        avisarOuvintes()
    }

    private fun avisarOuvintes() {
        ouvintes.forEach { ouvinte -> principal.post { ouvinte.onAuthStateChanged(this) } }
    }

    companion object {
        private val instancia by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = instancia
    }
}

internal class ContaFirebase(val email: String, val senha: String, val uid: String)

/** Reads the accounts file on each use, so an account removed from it stops working. */
internal object ContasFirebase {
    fun porEmail(email: String): ContaFirebase? {
        val arquivo = File(System.getProperty("firebase.contas", "stubs/contas-firebase.properties"))
        if (!arquivo.isFile) return null
        val propriedades = Properties().apply { arquivo.reader().use { load(it) } }
        val chave = propriedades.stringPropertyNames()
            .firstOrNull { it.equals(email.trim(), ignoreCase = true) } ?: return null
        val (senha, uid) = propriedades.getProperty(chave).split(';', limit = 2).map { it.trim() }
            .let { if (it.size == 2) it else return null }
        return ContaFirebase(chave, senha, uid)
    }
}
