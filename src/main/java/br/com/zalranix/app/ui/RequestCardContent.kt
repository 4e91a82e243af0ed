/*
 * Renders the body of a request card: a header row with the request number and type beside a
 * pill-shaped status badge, then a tinted divider, the title, the opening date and an optional
 * reply box. The caller supplies the status color and text. The badge fill and the divider both
 * take translucent tints of that one color, so the card's accent follows a single value.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.zalranix.app.data.ZalranixRequestItemDto

@Composable
internal fun RequestCardContent(
    request: ZalranixRequestItemDto,
    statusColor: Color,
    statusText: String
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Weight 1f gives this text column all the width the badge leaves free, so long labels
            // wrap instead of pushing the badge off the row.
            Column(modifier = Modifier.weight(1f)) {
                // When ticketNumber is blank this falls back to the id, so a blank number with id
                // 42 shows "Chamado #42".
                Text(
                    text = request.ticketNumber.ifBlank { "Chamado #${request.id}" },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black
                )
                // A blank typeLabel falls back to the raw type value.
                Text(
                    text = request.typeLabel.ifBlank { request.type },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // RoundedCornerShape(50) is a percentage, so the ends are fully rounded. The fill is
            // the status color at 20% alpha, behind text in the full color.
            Surface(shape = RoundedCornerShape(50), color = statusColor.copy(alpha = 0.20f)) {
                StatusLabelContent(statusText = statusText, statusColor = statusColor)
            }
        }

        HorizontalDivider(color = statusColor.copy(alpha = 0.28f))
        Text(text = request.title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // A blank createdAt hides the whole line rather than showing an empty date.
        if (request.createdAt.isNotBlank()) {
            Text(
                text = "Aberto em ${request.createdAt}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }

        // Admin reply box, only shown when the response has text
        request.adminResponse
            ?.takeIf { it.isNotBlank() }
            ?.let {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)
                ) {
                    Text(
                        text = it,
                        modifier = Modifier.padding(10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }
            }
    }
}

@Composable
private fun StatusLabelContent(statusText: String, statusColor: Color) {
    // The text is uppercased before display, and the padding sets the pill's inner spacing.
    Text(
        text = statusText.uppercase(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = statusColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Black
    )
}
