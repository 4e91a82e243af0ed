/*
 * Renders an account status row from the trial flag, the active flag and an optional account
 * record, as a Compose function object whose invoke draws it. The flags always win over the
 * account's own status text, and a missing account only changes the headline.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.zalranix.app.data.AccountStateDto

internal class MinhaContaDialogContent(
  private val isTrial: Boolean,
  private val active: Boolean,
  private val account: AccountStateDto?,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Row(
      modifier = Modifier.padding(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1f lets the label column take the row's spare width, which pushes the short badge
      // to the right end.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          "STATUS",
          color = Color(0xFFB9C8C2),
          style = MaterialTheme.typography.labelSmall,
        )
        // Trial beats active, and only when both are false is the account status shown; for
        // example status "pending" gives "PENDING", while a null account or status gives the
        // fallback.
        Text(
          if (isTrial) "TESTE ATIVO" else if (active) "ASSINATURA ATIVA" else account?.status?.uppercase()
            ?: "STATUS INDISPONÍVEL",
          color = if (isTrial) Color(0xFFFBBF24) else if (active) Color(0xFF6EE7B7) else MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.Bold,
        )
      }
      // Unlike the headline, the badge keeps the theme color when the subscription is active; only
      // trial gets the fixed accent.
      Text(
        if (isTrial) "Em teste" else if (active) "Ativa" else "Verificar",
        color = if (isTrial) Color(0xFFFBBF24) else MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
      )
    }
  }
}
