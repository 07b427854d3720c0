/*
 * Returns a draft trip as confirmed only when a remote call says so, and otherwise hands back the
 * draft copy with a status and a message. Checks run in a fixed order: session and company,
 * profile permission, and required fields. Then the fleet conflict analysis and an idempotency key
 * are computed, and the draft is sent through the injected executor, the HTTP base URL, or
 * neither. An optional retry queue, keyed by that idempotency key, gets an item on any unconfirmed
 * outcome after sending and loses it on confirmation.
 */
package com.drasavo.gestao.domain

import org.json.JSONObject

/**
 * Caso de uso seguro: nunca confirma visualmente sem persistência no servidor.
 *
 * Regras de negócio:
 * 1) Perfil somente leitura nunca confirma.
 * 2) Falta campo obrigatório bloqueia e mantém RASCUNHO.
 * 3) Conflito de frota gera alerta, mas não bloqueia.
 * 4) Falha de envio ou recusa do servidor não alteram status para CONFIRMADA.
 * 5) Idempotência é obrigatória para retry seguro.
 */
suspend fun confirmarViagemRascunhoSegura(
    rascunho: ViagemOperacional,
    empresaIdAutenticada: String?,
    tokenBearer: String?,
    perfilUsuario: String?,
    viagensExistentes: List<ViagemOperacional>,
    executorRemotoConfirmacao: (suspend (String, String, String, ViagemOperacional) -> Result<JSONObject>)? = null,
    baseUrl: String? = null,
    filaRetry: FilaConfirmacaoViagemIdempotente? = null
): ResultadoConfirmacaoViagem {
    // Every non-confirmed path returns this copy, so status is forced back to rascunho and
    // sincronizado to false whatever the input held.
    val mantidoComoRascunho = rascunho.copy(situacao = "rascunho", sincronizado = false)
    // Session and company problems report the same status as a read-only profile, so callers can
    // tell them apart only by the message. Passing this check also lets the later code use the
    // company id and the token as non-null.
    if (empresaIdAutenticada.isNullOrBlank() || tokenBearer.isNullOrBlank() || rascunho.empresaId != empresaIdAutenticada) {
        return ResultadoConfirmacaoViagem(
            status = StatusConfirmacaoViagem.BLOQUEADA_PERFIL_SEM_PERMISSAO,
            confirmadoPeloServidor = false,
            viagemAtualizada = mantidoComoRascunho,
            analiseFrota = null,
            idempotencyKey = null,
            mensagemUsuario = "Sessão inválida ou empresa divergente. Faça login novamente antes de confirmar."
        )
    }
    // The permission decision belongs to SinalizacaoAgendaFrota. The message shows the raw profile
    // value, including a null one.
    if (!SinalizacaoAgendaFrota.podeExibirBotaoConfirmarViagem(perfilUsuario)) {
        return ResultadoConfirmacaoViagem(
            status = StatusConfirmacaoViagem.BLOQUEADA_PERFIL_SEM_PERMISSAO,
            confirmadoPeloServidor = false,
            viagemAtualizada = mantidoComoRascunho,
            analiseFrota = null,
            idempotencyKey = null,
            mensagemUsuario = "Seu perfil ($perfilUsuario) possui permissão apenas de leitura e não pode confirmar viagens."
        )
    }

    // The validator's own message is passed to the user unchanged, so it should name the missing
    // field.
    val validacao = SinalizacaoAgendaFrota.validarRequisitosConfirmacaoViagem(rascunho)
    if (!validacao.valido) {
        return ResultadoConfirmacaoViagem(
            status = StatusConfirmacaoViagem.BLOQUEADA_DADOS_OBRIGATORIOS,
            confirmadoPeloServidor = false,
            viagemAtualizada = mantidoComoRascunho,
            analiseFrota = null,
            mensagemUsuario = validacao.mensagem,
            idempotencyKey = null
        )
    }

    // The conflict result never stops the flow. It is only attached to the results that come after
    // sending. The key depends on company, trip id and version, so retries of the same version
    // reuse one key and a new version gets a new one.
    val conflito = SinalizacaoAgendaFrota.verificarConflitoFrota(rascunho, viagensExistentes)
    val chave = SinalizacaoAgendaFrota.gerarChaveIdempotenciaConfirmacao(
        empresaId = empresaIdAutenticada,
        viagemId = rascunho.id,
        versao = rascunho.versao
    )

    // An injected executor wins over baseUrl. Both its failure Result and any exception it throws
    // end up as a failure, through getOrThrow inside runCatching.
    val envio = if (executorRemotoConfirmacao != null) {
        runCatching { executorRemotoConfirmacao(empresaIdAutenticada, tokenBearer, chave, rascunho).getOrThrow() }
    } else if (!baseUrl.isNullOrBlank()) {
        SinalizacaoAgendaFrota.enviarConfirmacaoViagemHttp(baseUrl, tokenBearer, chave, rascunho)
    } else {
        Result.failure(Exception("Servidor de confirmação não configurado ou sem conexão."))
    }

    // Every branch below keeps mantidoComoRascunho except the one where the server confirms.
    return envio.fold(
        onSuccess = { json ->
            val confirmado = json.optBoolean("confirmado_pelo_servidor", false)
            val situacaoServidor = json.optString("situacao", json.optString("status", ""))
            if (!confirmado || !situacaoServidor.equals("confirmada", ignoreCase = true)) {
                // A response that arrives but does not confirm is queued just like a network
                // failure, with the draft copy and the server's "erro" text.
                filaRetry?.enfileirarSemDuplicar(
                    ItemFilaConfirmacaoViagem(
                        idempotencyKey = chave,
                        empresaId = empresaIdAutenticada,
                        viagem = mantidoComoRascunho,
                        ultimoErro = json.optString("erro", "O servidor não confirmou a transição da viagem.")
                    )
                )
                // enfileiradoParaRetry is true only when a queue was supplied.
                ResultadoConfirmacaoViagem(
                    status = StatusConfirmacaoViagem.ERRO_OFFLINE_MANTIDO_RASCUNHO,
                    confirmadoPeloServidor = false,
                    viagemAtualizada = mantidoComoRascunho,
                    analiseFrota = conflito,
                    idempotencyKey = chave,
                    mensagemUsuario = "A viagem permaneceu como RASCUNHO: ${json.optString("erro", "O servidor não confirmou a transição da viagem.")}",
                    enfileiradoParaRetry = filaRetry != null
                )
            } else {
                // Clears any queued attempt under this key so that a confirmed trip is not sent
                // again.
                filaRetry?.removerAposConfirmacaoServidor(chave)
                // A missing or empty auditoria_id becomes null rather than an empty string.
                val auditoria = json.optString("auditoria_id", "").takeIf { it.isNotEmpty() }
                // The version comes from the server when present, otherwise the input plus one, so
                // versao 3 becomes 4. The warning is appended unless the level is SEM_CONFLITO.
                ResultadoConfirmacaoViagem(
                    status = StatusConfirmacaoViagem.CONFIRMADA_SERVIDOR,
                    confirmadoPeloServidor = true,
                    viagemAtualizada = rascunho.copy(
                        situacao = "confirmada",
                        sincronizado = true,
                        versao = json.optInt("versao", rascunho.versao + 1)
                    ),
                    analiseFrota = conflito,
                    idempotencyKey = chave,
                    auditoriaId = auditoria,
                    mensagemUsuario = "Viagem confirmada e sincronizada no servidor com sucesso.${if (conflito.nivel != NivelAlertaConflito.SEM_CONFLITO) " Atenção: ${conflito.mensagem}" else ""}"
                )
            }
        },
        onFailure = { erro ->
            val mensagemErro = erro.message ?: "Falha de conexão com o servidor"
            filaRetry?.enfileirarSemDuplicar(
                ItemFilaConfirmacaoViagem(
                    idempotencyKey = chave,
                    empresaId = empresaIdAutenticada,
                    viagem = mantidoComoRascunho,
                    ultimoErro = mensagemErro
                )
            )
            ResultadoConfirmacaoViagem(
                status = StatusConfirmacaoViagem.ERRO_OFFLINE_MANTIDO_RASCUNHO,
                confirmadoPeloServidor = false,
                viagemAtualizada = mantidoComoRascunho,
                analiseFrota = conflito,
                idempotencyKey = chave,
                mensagemUsuario = "Sem confirmação do servidor ($mensagemErro). A viagem foi mantida como RASCUNHO e entrou na fila segura de sincronização.",
                enfileiradoParaRetry = filaRetry != null
            )
        }
    )
}
