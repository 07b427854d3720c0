/*
 * Models each stage of an app update as an immutable value for display and branching. Every
 * variant pins its `tipo` to one `TipoEstadoAtualizacao` constant and supplies a default
 * user-facing message, some built from constructor arguments. Variants after an update is found
 * carry the `ManifestoAtualizacaoDto`, and those past the download also carry the local APK path.
 */
package com.drasavo.gestao.atualizacao

sealed interface EstadoAtualizacao {
    val tipo: TipoEstadoAtualizacao
    val mensagemUsuario: String

    data class SemAtualizacao(
        override val mensagemUsuario: String = "O aplicativo já está na versão mais recente."
    ) : EstadoAtualizacao {
        /**
         * Declared in the body, not the constructor, so `tipo` is left out of the data class's
         * `equals`, `hashCode`, `toString` and `copy`.
         */
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.SEM_ATUALIZACAO
    }

    data class AtualizacaoDisponivel(
        val manifesto: ManifestoAtualizacaoDto,
        override val mensagemUsuario: String = "Nova versão ${manifesto.versionName} disponível para atualização."
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.ATUALIZACAO_DISPONIVEL
    }

    /**
     * With no explicit message, the user sees `motivo` verbatim.
     */
    data class AtualizacaoIncompativel(
        val motivo: String,
        override val mensagemUsuario: String = motivo
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.ATUALIZACAO_INCOMPATIVEL
    }

    /**
     * `copy` reuses the current message as its default, so updating progress through `copy` keeps
     * the old percentage text unless `mensagemUsuario` is also passed.
     */
    data class Baixando(
        val manifesto: ManifestoAtualizacaoDto,
        val bytesBaixados: Long,
        val bytesTotais: Long?,
        val progressoPercentual: Int?,
        override val mensagemUsuario: String = progressoPercentual?.let {
            "Baixando atualização… $it%"
        } ?: "Baixando atualização…"
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.BAIXANDO
    }

    data class DownloadConcluido(
        val manifesto: ManifestoAtualizacaoDto,
        val caminhoArquivoApk: String,
        override val mensagemUsuario: String = "Download concluído. Iniciando verificação de segurança…"
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.DOWNLOAD_CONCLUIDO
    }

    data class VerificandoIntegridade(
        val manifesto: ManifestoAtualizacaoDto,
        override val mensagemUsuario: String =
            "Verificando integridade (SHA-256) e assinatura digital do pacote…"
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.VERIFICANDO_INTEGRIDADE
    }

    data class ProntoParaInstalar(
        val manifesto: ManifestoAtualizacaoDto,
        val caminhoArquivoApk: String,
        override val mensagemUsuario: String =
            "Pacote verificado com segurança. Pronto para abrir o instalador do Android."
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.PRONTO_PARA_INSTALAR
    }

    data class InstalacaoSolicitada(
        val manifesto: ManifestoAtualizacaoDto,
        override val mensagemUsuario: String =
            "O instalador oficial do Android foi aberto. Confirme a instalação na tela do sistema para concluir a atualização."
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.INSTALACAO_SOLICITADA
    }

    data class ErroRecuperavel(
        override val mensagemUsuario: String,
        val manifesto: ManifestoAtualizacaoDto? = null,
        val caminhoArquivoApkVerificado: String? = null,
        val requerPermissaoFontesDesconhecidas: Boolean = false
    ) : EstadoAtualizacao {
        override val tipo: TipoEstadoAtualizacao = TipoEstadoAtualizacao.ERRO_RECUPERAVEL
        /**
         * Alias of `mensagemUsuario`; it holds no separate value.
         */
        val causa: String get() = mensagemUsuario
        /**
         * Recomputed on each read from the flag: true asks for the unknown-sources permission, and
         * false points to connectivity.
         */
        val sugestao: String
            get() = if (requerPermissaoFontesDesconhecidas) "Autorize a instalação de fontes desconhecidas e toque em Continuar."
            else "Verifique a conexão com a internet e toque em Tentar novamente."
    }
}
