/*
 * Keeps the login session state in SharedPreferences under four keys: the remember-me flag, the
 * remembered email, a session-state string and the last authenticated uid. The login, logout,
 * expiry and normal-close methods each write those keys with a synchronous commit.
 * avaliarSessaoNaAbertura then reads them at startup, together with whether a Firebase user
 * exists, and returns an EstadoInicialLogin. That result decides whether the Firebase session is
 * kept, what the form is prefilled with and which message appears. prepararTentativaLogin runs
 * before authentication and registrarLoginSucesso after it. The state written at close, logout or
 * expiry is the one the next opening reads.
 */
package com.drasavo.gestao.data.local

import android.content.SharedPreferences

/**
 * Persiste a sessão com SharedPreferences e distingue estados que exibem avisos diferentes:
 * - lembrar=false → a abertura de uma nova sessão do app encerra a sessão anterior;
 * - lembrar=true → reinicialização continua, logout/expiração exibem avisos explícitos.
 */
class GerenciadorSessaoLogin(
    private val preferencias: SharedPreferences
) {

    /**
     * Defaults to true when nothing was stored, so a fresh install behaves as remember-me on.
     */
    fun lerLembrar(): Boolean = preferencias.getBoolean(KEY_LEMBRAR, true)

    fun lerEmailLembrado(): String {
        // With remember off this returns an empty string even if an old email value is still
        // stored.
        if (!lerLembrar()) return ""
        return preferencias.getString(KEY_EMAIL_LEMBRADO, "")?.trim().orEmpty()
    }

    /**
     * With lembrar true and a blank emailAtual, the stored email is left untouched rather than
     * cleared. With lembrar false it is removed. The return value is the result of the synchronous
     * commit.
     */
    fun atualizarPreferenciaLembrar(lembrar: Boolean, emailAtual: String = ""): Boolean {
        val editor = preferencias.edit().putBoolean(KEY_LEMBRAR, lembrar)
        if (!lembrar) {
            editor.remove(KEY_EMAIL_LEMBRADO)
        } else if (emailAtual.isNotBlank()) {
            editor.putString(KEY_EMAIL_LEMBRADO, emailAtual.trim())
        }
        return editor.commit()
    }

    /**
     * Registra a intenção antes da autenticação.
     */
    fun prepararTentativaLogin(email: String, lembrar: Boolean): Boolean {
        val emailNormalizado = email.trim()
        val editor = preferencias.edit().putBoolean(KEY_LEMBRAR, lembrar)
        // A blank email with lembrar true keeps any previously remembered email instead of erasing
        // it.
        if (lembrar && emailNormalizado.isNotBlank()) {
            editor.putString(KEY_EMAIL_LEMBRADO, emailNormalizado)
        } else if (!lembrar) {
            editor.remove(KEY_EMAIL_LEMBRADO)
        }
        return editor.commit()
    }

    /**
     * Marks the state ATIVA and stores the uid. If a later opening finds ATIVA but no Firebase
     * user, that is reported as an expired session.
     */
    fun registrarLoginSucesso(uid: String, email: String?, lembrar: Boolean): Boolean {
        val emailNormalizado = email?.trim().orEmpty()
        val editor = preferencias.edit()
            .putBoolean(KEY_LEMBRAR, lembrar)
            .putString(KEY_ESTADO_SESSAO, ESTADO_ATIVA)
            .putString(KEY_ULTIMO_UID, uid)

        if (lembrar && emailNormalizado.isNotBlank()) {
            editor.putString(KEY_EMAIL_LEMBRADO, emailNormalizado)
        } else if (!lembrar) {
            editor.remove(KEY_EMAIL_LEMBRADO)
        }
        return editor.commit()
    }

    fun registrarLogoutExplicito(): Boolean {
        // The flag is read before editing, so the remembered email survives logout only when
        // remember-me is on.
        val lembrar = lerLembrar()
        val editor = preferencias.edit()
            .putString(KEY_ESTADO_SESSAO, ESTADO_LOGOUT_EXPLICITO)
            .remove(KEY_ULTIMO_UID)

        if (!lembrar) {
            editor.remove(KEY_EMAIL_LEMBRADO)
        }
        return editor.commit()
    }

    /**
     * Mirrors the explicit logout but stores EXPIRADA, which the next opening turns into the
     * expired-session message.
     */
    fun registrarSessaoExpirada(): Boolean {
        val lembrar = lerLembrar()
        val editor = preferencias.edit()
            .putString(KEY_ESTADO_SESSAO, ESTADO_EXPIRADA)
            .remove(KEY_ULTIMO_UID)

        if (!lembrar) {
            editor.remove(KEY_EMAIL_LEMBRADO)
        }
        return editor.commit()
    }

    fun registrarFechamentoNormal(): Boolean {
        // With remember on, nothing is written and false is returned. True means the close was
        // recorded as FECHAMENTO_SEM_LEMBRAR.
        if (lerLembrar()) return false
        preferencias.edit()
            .putString(KEY_ESTADO_SESSAO, ESTADO_FECHAMENTO_SEM_LEMBRAR)
            .remove(KEY_EMAIL_LEMBRADO)
            .remove(KEY_ULTIMO_UID)
            .commit()
        return true
    }

    /**
     * Checks run in a fixed order: first a new app session with remember off, then a live Firebase
     * user, then the saved state.
     */
    fun avaliarSessaoNaAbertura(
        aberturaNovaSessaoDeApp: Boolean,
        possuiUsuarioFirebase: Boolean,
        uidUsuarioFirebase: String? = null,
        emailUsuarioFirebase: String? = null
    ): EstadoInicialLogin {
        val lembrar = lerLembrar()
        var estadoSalvo = preferencias.getString(KEY_ESTADO_SESSAO, null)

        // Example: remember off, new app session, no Firebase user. A saved LOGOUT_EXPLICITO stays
        // as is, with motive NENHUM and no message. A saved ATIVA is rewritten to
        // FECHAMENTO_SEM_LEMBRAR and the message is shown. The Firebase session is never kept
        // here.
        if (!lembrar && aberturaNovaSessaoDeApp) {
            val encerrarPorSessaoFirebase = possuiUsuarioFirebase
            val encerrarPorFechamentoAnterior = estadoSalvo == ESTADO_ATIVA ||
                    estadoSalvo == ESTADO_FECHAMENTO_SEM_LEMBRAR
            val encerrarSessao = encerrarPorSessaoFirebase || encerrarPorFechamentoAnterior

            // A missing state is written back as an empty value, which matches none of the known
            // states.
            estadoSalvo = if (encerrarSessao) ESTADO_FECHAMENTO_SEM_LEMBRAR else estadoSalvo.orEmpty()
            preferencias.edit()
                .putString(KEY_ESTADO_SESSAO, estadoSalvo)
                .remove(KEY_EMAIL_LEMBRADO)
                .remove(KEY_ULTIMO_UID)
                .commit()
            return EstadoInicialLogin(
                deveManterSessaoFirebase = false,
                lembrarMarcado = false,
                emailLembrado = "",
                motivoEncerramento = if (encerrarSessao) {
                    MotivoEncerramentoSessao.FECHAMENTO_SEM_LEMBRAR
                } else {
                    MotivoEncerramentoSessao.NENHUM
                },
                mensagemInformativa = if (encerrarSessao) {
                    "Sessão encerrada ao fechar o aplicativo porque 'Lembrar de mim' estava desmarcado."
                } else {
                    null
                }
            )
        }

        // Only reached when remember is on or the app session is not new. With remember off in the
        // same app session, the Firebase session is kept without refreshing any stored key.
        if (possuiUsuarioFirebase) {
            if (lembrar) {
                val editor = preferencias.edit().putString(KEY_ESTADO_SESSAO, ESTADO_ATIVA)
                // A blank uid or email leaves the previously stored value in place.
                if (!uidUsuarioFirebase.isNullOrBlank()) {
                    editor.putString(KEY_ULTIMO_UID, uidUsuarioFirebase)
                }
                if (!emailUsuarioFirebase.isNullOrBlank()) {
                    editor.putString(KEY_EMAIL_LEMBRADO, emailUsuarioFirebase.trim())
                }
                editor.commit()
            }
            // lerEmailLembrado runs after the commit above, so it returns the freshly stored
            // Firebase email.
            return EstadoInicialLogin(
                deveManterSessaoFirebase = true,
                lembrarMarcado = lembrar,
                emailLembrado = lerEmailLembrado(),
                motivoEncerramento = MotivoEncerramentoSessao.NENHUM,
                mensagemInformativa = null
            )
        }

        // Read once for the branches below. It is empty whenever remember is off.
        val emailParaFormulario = lerEmailLembrado()
        return when (estadoSalvo) {
            // Reports lembrarMarcado false even if the preference was switched on since.
            ESTADO_FECHAMENTO_SEM_LEMBRAR -> EstadoInicialLogin(
                deveManterSessaoFirebase = false,
                lembrarMarcado = false,
                emailLembrado = "",
                motivoEncerramento = MotivoEncerramentoSessao.FECHAMENTO_SEM_LEMBRAR,
                mensagemInformativa = "Sessão encerrada ao fechar o aplicativo porque 'Lembrar de mim' estava desmarcado."
            )

            // Logout and expiry keep the remember flag and the prefilled email, and differ only in
            // motive and message.
            ESTADO_LOGOUT_EXPLICITO -> EstadoInicialLogin(
                deveManterSessaoFirebase = false,
                lembrarMarcado = lembrar,
                emailLembrado = emailParaFormulario,
                motivoEncerramento = MotivoEncerramentoSessao.LOGOUT_EXPLICITO,
                mensagemInformativa = "Você saiu da conta. Entre novamente quando desejar."
            )

            ESTADO_EXPIRADA -> EstadoInicialLogin(
                deveManterSessaoFirebase = false,
                lembrarMarcado = lembrar,
                emailLembrado = emailParaFormulario,
                motivoEncerramento = MotivoEncerramentoSessao.SESSAO_EXPIRADA,
                mensagemInformativa = "Sua sessão expirou. Entre novamente para continuar."
            )

            // ATIVA with no Firebase user means the session ended without a logout.
            // registrarSessaoExpirada persists EXPIRADA and drops the uid, so the next opening
            // takes the EXPIRADA branch with the same result.
            ESTADO_ATIVA -> {
                registrarSessaoExpirada()
                EstadoInicialLogin(
                    deveManterSessaoFirebase = false,
                    lembrarMarcado = lembrar,
                    emailLembrado = emailParaFormulario,
                    motivoEncerramento = MotivoEncerramentoSessao.SESSAO_EXPIRADA,
                    mensagemInformativa = "Sua sessão expirou. Entre novamente para continuar."
                )
            }

            else -> EstadoInicialLogin(
                deveManterSessaoFirebase = false,
                lembrarMarcado = lembrar,
                emailLembrado = emailParaFormulario,
                motivoEncerramento = MotivoEncerramentoSessao.NENHUM,
                mensagemInformativa = null
            )
        }
    }

    /**
     * These strings are the stored keys and values. Renaming any of them leaves the values already
     * saved on a device unread.
     */
    companion object {
        const val PREFS_NAME = "vepc_acesso"
        const val PREFS_NAME_LEGACY = "mel_tur_acesso"
        const val KEY_LEMBRAR = "lembrar"
        const val KEY_EMAIL_LEMBRADO = "email_lembrado"
        const val KEY_ESTADO_SESSAO = "estado_sessao"
        const val KEY_ULTIMO_UID = "ultimo_uid_autenticado"

        const val ESTADO_ATIVA = "ATIVA"
        const val ESTADO_FECHAMENTO_SEM_LEMBRAR = "FECHAMENTO_SEM_LEMBRAR"
        const val ESTADO_LOGOUT_EXPLICITO = "LOGOUT_EXPLICITO"
        const val ESTADO_EXPIRADA = "EXPIRADA"
    }
}
