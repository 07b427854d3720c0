/*
 * Names fourteen trip columns for CSV, from source id through status.
 */
package com.drasavo.gestao.domain

enum class ColunaCsv {
    ID_ORIGEM,
    CLIENTE,
    ORIGEM,
    DESTINO,
    DATA_SAIDA,
    HORA_SAIDA,
    DATA_RETORNO,
    HORA_RETORNO,
    DATA_FIM_SERVICO,
    HORA_FIM_SERVICO,
    VEICULO,
    TIPO_OPERACAO,
    VALOR,
    SITUACAO
}
