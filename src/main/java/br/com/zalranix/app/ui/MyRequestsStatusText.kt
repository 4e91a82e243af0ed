/*
 * Draws one status label in a caller-chosen color, as a Compose function object, so callers build
 * the text and color and pass the instance wherever a composable lambda fits.
 */
package br.com.zalranix.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MyRequestsStatusText(
  private val statusText: String,
  private val statusColor: Color,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // A maxLines of 1 keeps the compact label to one line, cutting text that does not fit.
    Text(
      statusText,
      Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
      color = statusColor,
      fontSize = 10.sp,
      fontWeight = FontWeight.Black,
      maxLines = 1,
    )
  }
}
