/*
 * The app's shared controls: the buttons, the checkbox, the follow pill, the segment chip and the
 * text field colours, drawn from BrivotorColors so they follow the chosen palette.
 */
package com.brivotor.app.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A full-colour button when primary, red when danger, otherwise a bordered neutral one. */
@Composable
fun BrivotorButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    primary: Boolean = false,
    danger: Boolean = false,
    height: Dp = 44.dp,
) {
    // Danger is checked before primary, so a button marked both gets the red container and white
    // content.
    val container = when {
        danger -> BrivotorColors.dnd
        primary -> BrivotorColors.accentWhite
        else -> BrivotorColors.bgActive
    }
    val content = when {
        danger -> Color.White
        primary -> BrivotorColors.bgApp
        else -> BrivotorColors.textPrimary
    }
    // The disabled colours are the enabled ones at 45% and 60% alpha, so a disabled button keeps
    // its kind's hue instead of Material's default grey. Only the neutral kind gets a border.
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        border = if (primary || danger) null else BorderStroke(1.dp, BrivotorColors.border),
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.45f),
            disabledContentColor = content.copy(alpha = 0.6f),
        ),
    ) {
        // With an icon, an 18dp glyph and an 8dp gap come before the label; without one, the label
        // stands alone.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The label is kept to one line with an ellipsis so it cannot outgrow the button's fixed
        // height.
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A quiet button without fill: text on a thin border, for the secondary choice of a dialog. */
@Composable
fun BrivotorGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
) {
    // Only the content colour is overridden; the container keeps OutlinedButton's transparent
    // default, so whatever lies behind shows through.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(height),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, BrivotorColors.border),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = BrivotorColors.textSecondary),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A checkbox in the palette's colours; a null onCheckedChange makes it display-only. */
@Composable
fun BrivotorCheckbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    // When checked, the fill is accentWhite and the checkmark bgApp for contrast; when unchecked,
    // the outline uses borderActive.
    Checkbox(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = CheckboxDefaults.colors(
            checkedColor = BrivotorColors.accentWhite,
            uncheckedColor = BrivotorColors.borderActive,
            checkmarkColor = BrivotorColors.bgApp,
        ),
    )
}

/** A round-ended pill: filled while not following (the call to act), outlined once following. */
@Composable
fun BrivotorFollowPill(
    label: String,
    isFollowing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 999dp corner radius exceeds half of any pill height, so both ends are fully round
    // whatever the text size. Clicks come from Surface's onClick.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = if (isFollowing) BrivotorColors.bgActive else BrivotorColors.accentWhite,
        contentColor = if (isFollowing) BrivotorColors.textPrimary else BrivotorColors.bgApp,
        border = if (isFollowing) BorderStroke(1.dp, BrivotorColors.borderActive) else null,
    ) {
        // The padding sits on the Text, inside the Surface, so the whole padded pill is the touch
        // target.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
    }
}

/** One choice of a segmented row; the selected one is filled. */
@Composable
fun BrivotorSegmentChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    // When selected, the border is the same colour as the fill, so only unselected chips show a
    // visible outline.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        color = if (selected) BrivotorColors.accentWhite else BrivotorColors.bgSurface,
        contentColor = if (selected) BrivotorColors.bgApp else BrivotorColors.textSecondary,
        border = BorderStroke(1.dp, if (selected) BrivotorColors.accentWhite else BrivotorColors.border),
    ) {
        // Arrangement.Center keeps the icon and label centred when the caller gives the chip more
        // width than its content, for example through weight in a row.
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center) {
            if (icon != null) {
                icon()
                Spacer(Modifier.width(6.dp))
            }
            Text(label, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
        }
    }
}

/**
 * Colours for OutlinedTextField in the current palette. Focus changes only the border and label
 * colours; the text and container colours are the same in both states.
 */
@Composable
fun brivotorFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = BrivotorColors.textPrimary,
    unfocusedTextColor = BrivotorColors.textPrimary,
    focusedContainerColor = BrivotorColors.bgSurface,
    unfocusedContainerColor = BrivotorColors.bgSurface,
    focusedBorderColor = BrivotorColors.borderActive,
    unfocusedBorderColor = BrivotorColors.border,
    focusedLabelColor = BrivotorColors.textSecondary,
    unfocusedLabelColor = BrivotorColors.textMuted,
    cursorColor = BrivotorColors.textPrimary,
)
