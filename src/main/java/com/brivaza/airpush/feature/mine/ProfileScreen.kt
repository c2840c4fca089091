/*
 * Renders the account profile page: an avatar, the display name, a change-password row and a red
 * logout button stacked in a centered column, with a back control laid over the top-left corner.
 * ProfileScreen reads only the account fields of MineUiState, holds no state of its own and passes
 * each tap to the caller's onBack, onChangePassword or onLogout lambda. Every size goes through
 * the frame's scaledDp or scaledSp, and the top offset, avatar size, gaps and row width each have
 * separate landscape and portrait values. ProfilePasswordRow draws the shadowed white row that
 * opens the password change.
 */
package com.brivaza.airpush.feature.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.brivaza.airpush.R
import com.brivaza.airpush.core.designsystem.AirPushColors
import com.brivaza.airpush.core.designsystem.AirPushLayoutFrame
import com.brivaza.airpush.core.designsystem.AirPushLayoutMetrics
import com.brivaza.airpush.core.designsystem.AirPushSecondaryBackNavigation
import com.brivaza.airpush.core.designsystem.airPushSecondaryPageBackground

private val PROFILE_ROW_SHAPE = RoundedCornerShape(10.dp)
/**
 * Soft shadow under the password row, pushed 4dp down. The leading 0x1A byte of the ARGB color is
 * its alpha, so the grey tint is only about 10% opaque.
 */
private val PROFILE_ROW_SHADOW = Shadow(
  radius = 11.2.dp,
  color = Color(0x1AC8CDD8),
  spread = 2.dp,
  offset = DpOffset(0.dp, 4.dp),
)
private val LOGOUT_BUTTON_SHAPE = RoundedCornerShape(22.dp)
private val LOGOUT_BUTTON_COLOR = Color(0xFFFF6B70)

@Composable
internal fun ProfileScreen(
  uiState: MineUiState,
  onBack: () -> Unit,
  onChangePassword: () -> Unit,
  onLogout: () -> Unit,
  modifier: Modifier,
) {
  AirPushLayoutFrame(modifier = modifier.airPushSecondaryPageBackground()) { metrics ->
    val changePasswordRowWidthRatio = if (metrics.isLandscape) 0.58f else 0.8933f
    val avatarDiameter = metrics.scaledDp(if (metrics.isLandscape) 72f else 88f)

    // The Box stacks its children, so the back navigation declared after the column is drawn on
    // top of it and gets taps wherever the two overlap.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .statusBarsPadding()
          .padding(top = metrics.scaledDp(if (metrics.isLandscape) 26f else 62f)),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        AccountAvatar(
          avatarUrl = uiState.accountAvatarUrl,
          modifier = Modifier.size(avatarDiameter),
        )
        Spacer(modifier = Modifier.height(metrics.scaledDp(10f)))
        Text(
          text = uiState.accountDisplayName.orEmpty(),
          color = AirPushColors.textPrimary,
          fontSize = metrics.scaledSp(20f),
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 18f else 28f)))
        ProfilePasswordRow(
          metrics = metrics,
          onClick = onChangePassword,
          modifier = Modifier.fillMaxWidth(changePasswordRowWidthRatio),
        )
        Spacer(modifier = Modifier.height(metrics.scaledDp(if (metrics.isLandscape) 24f else 38f)))
        // Clipping before background keeps the red fill and the click ripple inside the 22dp
        // rounded corners.
        Box(
          modifier = Modifier
            .width(metrics.scaledDp(180f))
            .height(metrics.scaledDp(40f))
            .clip(LOGOUT_BUTTON_SHAPE)
            .background(LOGOUT_BUTTON_COLOR)
            .clickable(onClick = onLogout),
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = stringResource(R.string.profile_logout),
            color = Color.White,
            fontSize = metrics.scaledSp(16f),
            fontWeight = FontWeight.Medium,
          )
        }
      }

      // The status bar padding lines the back control up with the column's top inset.
      AirPushSecondaryBackNavigation(
        onBack = onBack,
        contentDescription = stringResource(R.string.profile_back),
        Color.Unspecified,
        modifier = Modifier.statusBarsPadding(),
      )
    }
  }
}

@Composable
private fun ProfilePasswordRow(
  metrics: AirPushLayoutMetrics,
  onClick: () -> Unit,
  modifier: Modifier,
) {
  // dropShadow runs before clip so the shadow is drawn outside the rounded shape. clickable runs
  // before height and padding, so the whole 52dp row, padding included, responds to taps.
  Row(
    modifier = modifier
      .dropShadow(PROFILE_ROW_SHAPE, PROFILE_ROW_SHADOW)
      .clip(PROFILE_ROW_SHAPE)
      .background(Color.White)
      .clickable(onClick = onClick)
      .height(metrics.scaledDp(52f))
      .padding(horizontal = metrics.scaledDp(16f)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Both icons are decorative and have no content description. The text is what labels the row.
    Image(
      painter = painterResource(R.drawable.airpush_profile_password),
      contentDescription = null,
      modifier = Modifier.size(metrics.scaledDp(20f)),
    )
    Spacer(modifier = Modifier.width(metrics.scaledDp(12f)))
    // weight(1f) gives the label all leftover width, which pushes the chevron to the row's end.
    Text(
      text = stringResource(R.string.profile_change_password),
      modifier = Modifier.weight(1f),
      color = AirPushColors.textPrimary,
      fontSize = metrics.scaledSp(14f),
      fontWeight = FontWeight.Medium,
    )
    Image(
      painter = painterResource(R.drawable.airpush_chevron_right),
      contentDescription = null,
      modifier = Modifier.size(
        width = metrics.scaledDp(5f),
        height = metrics.scaledDp(10f),
      ),
    )
  }
}
