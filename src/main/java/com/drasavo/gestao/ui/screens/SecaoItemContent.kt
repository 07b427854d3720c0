/*
 * Renders one row of the settings list for a given section: a bold title, a smaller subtitle in
 * the surface-variant color, a 44 dp rounded tile holding an icon picked from the section, and a
 * trailing arrow. The whole row is clickable and hands its section to onSecaoAbertaChange, so the
 * caller decides which section opens and what else changes. Everything shown comes from secao's
 * titulo and subtitulo plus the fixed icon mapping.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Declared on ColumnScope, so it can be called only from a Column's content; each call emits
 * exactly one ListItem.
 */
@Composable
fun ColumnScope.ItemSecaoConfiguracao(secaoAberta: com.drasavo.gestao.ui.screens.SecaoConfiguracao?, secao: com.drasavo.gestao.ui.screens.SecaoConfiguracao, onSecaoAbertaChange: (com.drasavo.gestao.ui.screens.SecaoConfiguracao) -> Unit) {
    // The modifier applies clickable before heightIn, so the tap target covers the full row. The
    // row stays at least 72 dp tall even when the subtitle is short.
    ListItem(
        headlineContent = {
            Text(
                text = secao.titulo,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
        },
        supportingContent = {
            Text(
                text = secao.subtitulo,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        leadingContent = {
            Surface(
                modifier = Modifier.size(44.dp),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFF0F4FA)
            ) {
                // Centering the 24 dp icon in the 44 dp tile leaves 10 dp on each side.
                Box(contentAlignment = Alignment.Center) {
                    // contentDescription is null, so accessibility services skip the icon and rely
                    // on the title and subtitle text.
                    Icon(
                        when (secao) {
                            com.drasavo.gestao.ui.screens.SecaoConfiguracao.PERFIL_EMPRESA_VEICULOS -> Icons.Default.Person
                            com.drasavo.gestao.ui.screens.SecaoConfiguracao.VOZ_ACESSIBILIDADE -> Icons.Default.Notifications
                            com.drasavo.gestao.ui.screens.SecaoConfiguracao.SEGURANCA_CONTA -> Icons.Default.Lock
                            com.drasavo.gestao.ui.screens.SecaoConfiguracao.INTEGRACAO_WHATSAPP -> Icons.Default.Share
                            com.drasavo.gestao.ui.screens.SecaoConfiguracao.AJUDA_SUGESTOES -> Icons.Default.Info
                            // AJUDA_SUGESTOES and SOBRE_APLICATIVO share the Info icon, so these
                            // two rows differ only in their text.
                            com.drasavo.gestao.ui.screens.SecaoConfiguracao.SOBRE_APLICATIVO -> Icons.Default.Info
                            // Any section not listed here, including one added to the enum later,
                            // falls to the else branch and shows the Settings icon.
                            com.drasavo.gestao.ui.screens.SecaoConfiguracao.HISTORICO_DADOS -> Icons.Default.Refresh
                            else -> Icons.Default.Settings
                        },
                        contentDescription = null,
                        tint = Color(0xFF31475D),
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        },
        trailingContent = {
            Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color(0xFFA7B2C0))
        },
        modifier = Modifier
            .clickable {
                // The caller clears the feedback before switching sections, so a message left by
                // the previously opened section does not appear in the new one.
                onSecaoAbertaChange(secao)
            }
            .heightIn(min = 72.dp)
    )
}
