/*
 * Runs the app's sign-in flow in a single activity. It sets up Firebase email and password auth,
 * copies older stored preferences into the current file, and asks GerenciadorSessaoLogin whether a
 * restored Firebase user may stay signed in. Compose state then picks between FirebaseLoginScreen
 * and AgendaRascunhosScreen: the current user, the loading flag, the error, the remember choice
 * and email, and the session message. An auth-state listener and a token check keep that state in
 * step with Firebase. Sign-in, expiry, logout and closing are each reported to the session manager
 * around auth.signOut(), and mensagemFalhaAutenticacao turns Firebase failures into user messages.
 */
package com.drasavo.gestao

import android.graphics.Color
import android.os.Bundle
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.drasavo.gestao.data.local.GerenciadorSessaoLogin
import com.drasavo.gestao.ui.screens.AgendaRascunhosScreen
import com.drasavo.gestao.ui.screens.FirebaseLoginScreen
import com.drasavo.gestao.ui.theme.VepcGestaoTheme
import android.util.Log
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate; onStop and onDestroy check isInitialized because they can run even if
     * onCreate stopped before the assignment.
     */
    private lateinit var gerenciadorSessao: GerenciadorSessaoLogin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.rgb(0x0B, 0x20, 0x39)
        // With isAppearanceLightStatusBars false, the system draws light status-bar icons over the
        // colour set on the line above.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = false

        val auth = FirebaseAuth.getInstance()
        // Firebase uses this language for the emails it sends, such as the password reset message.
        auth.languageCode = "pt-BR"
        val prefsAntigas = getSharedPreferences("mel_tur_acesso", MODE_PRIVATE)
        val prefsVepc = getSharedPreferences("vepc_acesso", MODE_PRIVATE)
        // Copies the old file only while the new one is still empty, so the copy happens once and
        // never overwrites current values. The old file is left in place, and only Boolean,
        // String, Int, Long and Float values are copied; a string set, for example, is skipped.
        if (prefsVepc.all.isEmpty() && prefsAntigas.all.isNotEmpty()) {
            prefsVepc.edit().apply {
                prefsAntigas.all.forEach { (chave, valor) ->
                    when (valor) {
                        is Boolean -> putBoolean(chave, valor)
                        is String -> putString(chave, valor)
                        is Int -> putInt(chave, valor)
                        is Long -> putLong(chave, valor)
                        is Float -> putFloat(chave, valor)
                    }
                }
            }.apply()
        }
        gerenciadorSessao = GerenciadorSessaoLogin(prefsVepc)

        // Decide na abertura se a sessão do Firebase pode ser mantida.
        val usuarioFirebaseInicial = auth.currentUser
        // A null savedInstanceState marks a fresh launch rather than a recreation after rotation
        // or process restore, so the manager can treat the two cases differently.
        val login = gerenciadorSessao.avaliarSessaoNaAbertura(
            aberturaNovaSessaoDeApp = savedInstanceState == null,
            possuiUsuarioFirebase = usuarioFirebaseInicial != null,
            uidUsuarioFirebase = usuarioFirebaseInicial?.uid,
            emailUsuarioFirebase = usuarioFirebaseInicial?.email
        )

        // Signs out a cached Firebase user the manager rejected, so the listener and the UI start
        // from the login screen.
        if (!login.deveManterSessaoFirebase && usuarioFirebaseInicial != null) {
            auth.signOut()
        }

        setContent {
            VepcGestaoTheme {
                var usuario by remember {
                    // The initial value only counts at first composition; after that, the listener
                    // and the callbacks below update usuario.
                    mutableStateOf(login.deveManterSessaoFirebase.let { deveManter ->
                        if (deveManter) auth.currentUser else null
                    })
                }
                var carregando by remember { mutableStateOf(false) }
                var erro by remember { mutableStateOf<String?>(null) }
                var lembrarEstado by remember { mutableStateOf(login.lembrarMarcado) }
                var emailLembradoEstado by remember { mutableStateOf(login.emailLembrado) }
                var mensagemSessao by remember {
                    mutableStateOf(login.mensagemInformativa)
                }

                DisposableEffect(auth) {
                    val listener = FirebaseAuth.AuthStateListener { firebaseAuth ->
                        val novoUsuario = firebaseAuth.currentUser
                        if (novoUsuario != null) {
                            // The remember flag comes from storage, not from the screen. The email
                            // falls back to the remembered one when the Firebase user has none.
                            gerenciadorSessao.registrarLoginSucesso(
                                uid = novoUsuario.uid,
                                email = novoUsuario.email ?: emailLembradoEstado,
                                lembrar = gerenciadorSessao.lerLembrar()
                            )
                            lembrarEstado = gerenciadorSessao.lerLembrar()
                            emailLembradoEstado = gerenciadorSessao.lerEmailLembrado()
                        }
                        // Also runs on sign-out, when novoUsuario is null, which sends the UI back
                        // to the login screen.
                        usuario = novoUsuario
                        carregando = false
                    }
                    auth.addAuthStateListener(listener)
                    onDispose { auth.removeAuthStateListener(listener) }
                }

                val usuarioAtual = usuario
                // Keyed on the uid, so the check runs once for each signed-in account and is
                // skipped when nobody is signed in.
                LaunchedEffect(usuarioAtual?.uid) {
                    val atual = usuarioAtual ?: return@LaunchedEffect
                    // With false, a cached token is reused unless it has expired. The listener
                    // only matters when fetching or refreshing the token fails.
                    atual.getIdToken(false).addOnFailureListener { falha ->
                        if (auth.currentUser?.uid != atual.uid) return@addOnFailureListener
                        // Only invalid-user or invalid-credential failures end the session. A
                        // network failure, for example, keeps the user signed in.
                        val contaInvalida =
                            falha is FirebaseAuthInvalidUserException ||
                                falha is FirebaseAuthInvalidCredentialsException
                        if (contaInvalida) {
                            gerenciadorSessao.registrarSessaoExpirada()
                            lembrarEstado = gerenciadorSessao.lerLembrar()
                            emailLembradoEstado = gerenciadorSessao.lerEmailLembrado()
                            erro = null
                            mensagemSessao =
                                "Sua sessão expirou. Entre novamente para continuar."
                            auth.signOut()
                            usuario = null
                        }
                    }
                }

                if (usuarioAtual == null) {
                    FirebaseLoginScreen(
                        carregando = carregando,
                        erro = erro,
                        lembrar = lembrarEstado,
                        emailLembrado = emailLembradoEstado,
                        mensagemSessao = mensagemSessao,
                        onAlterarLembrar = { novoLembrar, emailDigitado ->
                            lembrarEstado = novoLembrar
                            gerenciadorSessao.atualizarPreferenciaLembrar(
                                lembrar = novoLembrar,
                                emailAtual = emailDigitado
                            )
                            emailLembradoEstado = gerenciadorSessao.lerEmailLembrado()
                        },
                        onEsqueciSenha = { emailDigitado ->
                            val emailNormalizado = emailDigitado.trim()
                            if (
                                emailNormalizado.isEmpty() ||
                                !Patterns.EMAIL_ADDRESS.matcher(
                                    emailNormalizado
                                ).matches()
                            ) {
                                // A blank or badly formed email is rejected before any network
                                // call. Here carregando stays unchanged.
                                erro =
                                    "Informe seu e-mail no campo acima para receber o link de recuperação de senha."
                            } else if (!carregando) {
                                // The !carregando check above stops a second reset request while
                                // one is in flight.
                                carregando = true
                                erro = null
                                mensagemSessao = null
                                auth.sendPasswordResetEmail(emailNormalizado)
                                    .addOnCompleteListener(this@MainActivity) { task ->
                                        carregando = false
                                        // ERROR_USER_NOT_FOUND is treated like success, so an
                                        // unknown email gets the same neutral message as a
                                        // registered one. Any other failure shows an error and
                                        // returns early.
                                        if (!task.isSuccessful) {
                                            val falha = task.exception as? FirebaseAuthException
                                            if (
                                                falha?.errorCode !=
                                                "ERROR_USER_NOT_FOUND"
                                            ) {
                                                erro = mensagemFalhaAutenticacao(
                                                    task.exception,
                                                    recuperacao = true
                                                )
                                                return@addOnCompleteListener
                                            }
                                        }
                                        mensagemSessao =
                                            "Se o e-mail estiver cadastrado, um link de redefinição de senha foi enviado para $emailNormalizado."
                                    }
                            }
                        },
                        onEntrar = { email, senha, lembrar ->
                            if (!carregando) {
                                carregando = true
                                erro = null
                                mensagemSessao = null
                                lembrarEstado = lembrar
                                // The preference is stored before the network sign-in. A false
                                // result aborts the attempt and Firebase is never contacted.
                                val gravou = gerenciadorSessao.prepararTentativaLogin(
                                    email = email,
                                    lembrar = lembrar
                                )
                                if (!gravou) {
                                    carregando = false
                                    erro =
                                        "Não foi possível salvar a preferência de sessão. Tente novamente."
                                } else {
                                    auth.signInWithEmailAndPassword(email, senha)
                                        .addOnCompleteListener(this@MainActivity) { task ->
                                            carregando = false
                                            if (!task.isSuccessful) {
                                                erro = mensagemFalhaAutenticacao(
                                                    task.exception
                                                )
                                            } else {
                                                // On success the auth-state listener also records
                                                // the login, using the stored flag. This call passes
                                                // the flag chosen on the screen.
                                                auth.currentUser?.let { usuarioLogado ->
                                                    gerenciadorSessao.registrarLoginSucesso(
                                                        uid = usuarioLogado.uid,
                                                        email =
                                                            usuarioLogado.email ?: email,
                                                        lembrar = lembrar
                                                    )
                                                    emailLembradoEstado =
                                                        gerenciadorSessao
                                                            .lerEmailLembrado()
                                                    // Setting usuario here switches to the agenda at
                                                    // once, without waiting for the listener.
                                                    usuario = usuarioLogado
                                                }
                                            }
                                        }
                                }
                            }
                        }
                    )
                } else {
                    // Recompõe a agenda completamente ao trocar de conta.
                    key(usuarioAtual.uid) {
                        AgendaRascunhosScreen(
                            uidUsuario = usuarioAtual.uid,
                            onSair = {
                                gerenciadorSessao.registrarLogoutExplicito()
                                lembrarEstado = gerenciadorSessao.lerLembrar()
                                emailLembradoEstado = gerenciadorSessao.lerEmailLembrado()
                                erro = null
                                mensagemSessao =
                                    "Você saiu da conta. Entre novamente quando desejar."
                                auth.signOut()
                                usuario = null
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs only when the activity is really finishing. registrarFechamentoNormal decides
        // whether the Firebase session is dropped. When it returns false, the user stays signed in
        // for the next launch.
        if (
            isFinishing &&
            ::gerenciadorSessao.isInitialized &&
            gerenciadorSessao.registrarFechamentoNormal()
        ) {
            FirebaseAuth.getInstance().signOut()
        }
    }

    override fun onDestroy() {
        // Rotação e mudanças de configuração também chamam onDestroy, mas não
        // representam o app sendo fechado e não devem derrubar a sessão.
        if (
            !isChangingConfigurations &&
            ::gerenciadorSessao.isInitialized &&
            gerenciadorSessao.registrarFechamentoNormal()
        ) {
            FirebaseAuth.getInstance().signOut()
        }
        super.onDestroy()
    }
}

/**
 * Turns a failed Firebase task's exception into a Portuguese message for the user. recuperacao
 * selects wording for password recovery instead of login.
 */
private fun mensagemFalhaAutenticacao(erro: Exception?, recuperacao: Boolean = false): String {
    val codigo = (erro as? FirebaseAuthException)?.errorCode
    val operacao = if (recuperacao) "recuperacao" else "login"
    // Logs only the exception class and Firebase error code, not the message or the email.
    Log.w("VepcAuth", "operacao=$operacao; tipo=${erro?.javaClass?.simpleName}; codigo=$codigo")
    // The checks run in order: exception type first, then the error code, then a generic fallback.
    // For example, a FirebaseAuthException with ERROR_WRONG_PASSWORD and recuperacao false returns
    // the "confira e-mail e senha" text. A null exception has a null code and falls to the last
    // two branches.
    return when {
        erro is FirebaseNetworkException ->
            "Não foi possível conectar ao Firebase. Verifique a internet do celular e a data e hora automáticas. Depois tente novamente."
        erro is FirebaseTooManyRequestsException ->
            "Muitas tentativas. Aguarde alguns minutos e tente novamente."
        codigo == "ERROR_INVALID_EMAIL" ->
            "Informe um e-mail válido."
        // These account and credential codes share one message, so the user cannot tell which of
        // them occurred.
        codigo in setOf(
            "ERROR_USER_NOT_FOUND",
            "ERROR_WRONG_PASSWORD",
            "ERROR_INVALID_CREDENTIAL",
            "ERROR_INVALID_LOGIN_CREDENTIALS",
            "ERROR_USER_DISABLED"
        ) -> if (recuperacao) {
            "Não foi possível concluir a solicitação. Tente novamente mais tarde."
        } else {
            "Não foi possível entrar com esses dados. Confira e-mail e senha ou use Esqueci minha senha."
        }
        codigo == "ERROR_OPERATION_NOT_ALLOWED" ->
            "O acesso por e-mail e senha precisa ser verificado pelo suporte."
        // Reached for any unlisted code or a non-auth exception during recovery. Login failures of
        // the same kind fall to the else branch.
        recuperacao ->
            "Não foi possível solicitar a recuperação. Tente novamente mais tarde."
        else ->
            "Não foi possível entrar. Tente novamente; se persistir, informe o erro ao suporte."
    }
}
