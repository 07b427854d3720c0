/*
 * Keeps a single support-ticket send durable in a journal, so a crash or an unanswered request can
 * be resumed with the same ticket instead of creating a new one. validarEstadoOperacaoSuporte
 * checks each state's internal consistency; OperacaoSuporteDuravel runs it on every read and
 * write, scoped to its own conta and empresa. gravar writes through diario.atualizar, refuses to
 * displace another unfinished operation, and re-reads to confirm the write. obterOuRegistrar
 * records the intent before sending and then stores CONFIRMADA or RESPOSTA_DESCONHECIDA; recuperar
 * reconciles a pending state through a lookup; concluir closes it only once confirmed. All three
 * public methods run under the lock from TravasOperacaoSuporte.operacao(conta), so calls for the
 * same conta are serialized.
 */
package com.drasavo.gestao.data.local

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

fun validarEstadoOperacaoSuporte(
    e: EstadoOperacaoSuporte,
    conta: String = e.contaLocal,
    empresa: String? = e.empresaIdServidor
) {
    // With only the state passed, conta and empresa default to its own fields, so just
    // self-consistency is checked; callers passing their scope also reject a state from another
    // conta or empresa.
    require(conta.isNotBlank() && e.formato == 1 &&
        e.contaLocal == conta && e.empresaIdServidor == empresa)
    require(e.intencao.contaLocal == conta &&
        e.intencao.empresaIdServidor == empresa)
    // operacaoId must equal the intent's id, and gravar uses it to tell operations apart.
    require(e.operacaoId.isNotBlank() && e.operacaoId == e.intencao.id &&
        e.intencao.idempotencyKey.isNotBlank())
    // A intenção ainda não pode estar confirmada pelo servidor e precisa de uid de usuário.
    require(!e.intencao.confirmadoPeloServidor && e.intencao.uidUsuario.isNotBlank())
    // A confirmation must be the server-confirmed copy of this same request: same id, scope,
    // idempotency key and identical send payload.
    e.confirmado?.let { c ->
        require(c.confirmadoPeloServidor && c.id == e.operacaoId &&
            c.contaLocal == conta && c.empresaIdServidor == empresa)
        require(c.idempotencyKey == e.intencao.idempotencyKey)
        require(
            CentralAjudaRepository.construirPayloadEnvioJson(c) ==
                CentralAjudaRepository.construirPayloadEnvioJson(e.intencao)
        )
    }
    // CONFIRMADA holds exactly when confirmado is present, and concluida is only allowed after
    // that; e.g. RESPOSTA_DESCONHECIDA with confirmado set fails.
    require((e.fase == FaseOperacaoSuporte.CONFIRMADA) == (e.confirmado != null))
    require(!e.concluida || e.fase == FaseOperacaoSuporte.CONFIRMADA)
}

class OperacaoSuporteDuravel(
    private val conta: String,
    private val empresa: String?,
    private val diario: DiarioOperacaoSuporte,
) {
    /**
     * Last result built by recuperar or obterOuRegistrar; reset when nothing is pending and after
     * concluir.
     */
    var resultadoRegistrado: ResultadoOperacaoSuporte? = null
        private set

    private fun validar(estado: EstadoOperacaoSuporte) =
        validarEstadoOperacaoSuporte(estado, conta, empresa)

    private fun ler(): EstadoOperacaoSuporte? =
        diario.ler()?.also(::validar)

    /**
     * Any failure here, including a scope mismatch, a pending-operation conflict or a differing
     * re-read, surfaces as FalhaPersistenciaOperacaoSuporte.
     */
    private fun gravar(estado: EstadoOperacaoSuporte) {
        validar(estado)
        try {
            val gravado = diario.atualizar { atual ->
                atual?.let(::validar)
                // Only a concluded record can be replaced by a different operation; e.g. an
                // unfinished "A" stored while writing "B" raises an error.
                if (
                    atual != null &&
                    atual.operacaoId != estado.operacaoId &&
                    !atual.concluida
                ) {
                    error("Outra operação está pendente.")
                }
                // Never overwrite an already confirmed state of the same operation with an unconfirmed one.
                if (atual?.operacaoId == estado.operacaoId && atual.confirmado != null && estado.confirmado == null) {
                    atual
                } else {
                    estado
                }
            }
            // Re-reads so the stored record is verified to match what the update returned.
            check(ler() == gravado)
        } catch (falha: Exception) {
            throw FalhaPersistenciaOperacaoSuporte(falha)
        }
    }

    /**
     * The first two flags are always true, the third tells whether a confirmation exists; the
     * protocol shown falls back to the ticket id when protocoloServidor is null.
     */
    private fun resultado(estado: EstadoOperacaoSuporte): ResultadoOperacaoSuporte {
        val chamado = estado.confirmado ?: estado.intencao
        return ResultadoOperacaoSuporte(
            true,
            true,
            estado.confirmado != null,
            chamado,
            if (estado.confirmado != null) {
                "Chamado confirmado recuperado (Protocolo: ${chamado.protocoloServidor ?: chamado.id})."
            } else {
                "Operação de suporte preservada. Resposta ainda desconhecida; reconcilie o mesmo chamado pelo histórico."
            },
        )
    }

    suspend fun recuperar(
        projetar: (ChamadoSuporteVepc) -> Unit = {},
        consultarConfirmado: (String) -> ChamadoSuporteVepc? = { null },
    ): ResultadoOperacaoSuporte? = TravasOperacaoSuporte.operacao(conta).withLock {
        // A concluded record counts as nothing pending, so null is returned.
        val atual = ler()?.takeUnless { it.concluida }
        if (atual == null) {
            resultadoRegistrado = null
            return@withLock null
        }
        val atualizado = if (atual.confirmado == null) {
            // Only a server-confirmed lookup result advances the state; null or unconfirmed leaves
            // it as is.
            consultarConfirmado(atual.operacaoId)?.takeIf { it.confirmadoPeloServidor }
                ?.let { confirmado ->
                    atual.copy(
                        fase = FaseOperacaoSuporte.CONFIRMADA,
                        confirmado = confirmado,
                    ).also(::gravar)
                }
                ?: atual
        } else {
            atual
        }
        projetar(atualizado.confirmado ?: atualizado.intencao)
        // Built from a fresh read so the result reflects what gravar actually kept.
        resultado(requireNotNull(ler())).also {
            resultadoRegistrado = it
        }
    }

    suspend fun obterOuRegistrar(
        criar: () -> ChamadoSuporteVepc,
        enviar: suspend (
            ChamadoSuporteVepc,
            (ChamadoSuporteVepc) -> Unit,
        ) -> ResultadoOperacaoSuporte,
    ): ResultadoOperacaoSuporte = TravasOperacaoSuporte.operacao(conta).withLock {
        // An unfinished stored operation is resumed instead of calling criar, so a retry resends
        // the same id and idempotency key; a new intent is persisted before any send.
        var estado = ler()?.takeIf { !it.concluida } ?: criar().let { chamado ->
            EstadoOperacaoSuporte(
                contaLocal = conta,
                empresaIdServidor = empresa,
                operacaoId = chamado.id,
                intencao = chamado,
            ).also(::gravar)
        }
        // Already confirmed: nothing is resent.
        if (estado.confirmado != null) {
            return@withLock resultado(estado).also { resultadoRegistrado = it }
        }
        try {
            // Confirmation reported mid-send is persisted at once, so a later failure inside
            // enviar cannot lose it.
            val remoto = enviar(estado.intencao) { confirmado ->
                estado = estado.copy(
                    fase = FaseOperacaoSuporte.CONFIRMADA,
                    confirmado = confirmado,
                )
                gravar(estado)
            }
            // A received response without a callback confirmation needs remoto.chamado; if null,
            // requireNotNull throws and the generic catch marks the state RESPOSTA_DESCONHECIDA.
            if (remoto.recebidoPeloServidor && estado.confirmado == null) {
                estado = estado.copy(
                    fase = FaseOperacaoSuporte.CONFIRMADA,
                    confirmado = requireNotNull(remoto.chamado),
                )
                gravar(estado)
            } else if (!remoto.recebidoPeloServidor && estado.confirmado == null) {
                estado = estado.copy(fase = FaseOperacaoSuporte.RESPOSTA_DESCONHECIDA)
                gravar(estado)
            }
            return@withLock resultado(requireNotNull(ler())).also {
                resultadoRegistrado = it
            }
        } catch (cancelamento: CancellationException) {
            throw cancelamento
        } catch (falha: FalhaPersistenciaOperacaoSuporte) {
            throw falha
        } catch (falha: Exception) {
            // The server may or may not have received the request; keep the operation for later reconciliation.
            if (estado.confirmado == null) {
                gravar(estado.copy(fase = FaseOperacaoSuporte.RESPOSTA_DESCONHECIDA))
            }
            throw falha
        }
    }

    suspend fun concluir(limpar: () -> Unit) = TravasOperacaoSuporte.operacao(conta).withLock {
        // Requires a stored, confirmed state; limpar runs before concluida is written, so if
        // limpar throws the operation stays pending.
        val atual = requireNotNull(ler())
        check(atual.confirmado != null) {
            "Resposta desconhecida; mantenha o mesmo chamado até reconciliar."
        }
        limpar()
        gravar(atual.copy(concluida = true))
        resultadoRegistrado = null
    }
}
