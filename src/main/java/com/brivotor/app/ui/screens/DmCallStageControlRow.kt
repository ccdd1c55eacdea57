/*
 * Draws the horizontally scrollable row of round 44 dp buttons shown during a direct-message call:
 * mute, deafen, camera, camera flip, screen share, speaker and end call. Each button gets a click
 * lambda, remembered against the objects it captures, that forwards to AppViewModel. Each button's
 * fill and border colours are chosen during composition from AppUiState flags or from the State
 * values passed in. Camera and screen share go through two private helpers that decide at click
 * time whether to ask for a permission or screen-capture consent through the caller's launchers,
 * or to call the view model directly.
 */
package com.brivotor.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brivotor.app.ui.theme.BrivotorColors
import com.brivotor.app.ui.theme.createFullDisplayCaptureIntent
import com.brivotor.app.viewmodel.AppUiState
import com.brivotor.app.viewmodel.AppViewModel

/**
 * Camera, screen-share and speaker flags arrive as State objects rather than plain Booleans, so
 * the remembered lambdas can read .value when the click happens instead of capturing a value from
 * an earlier composition.
 */
@Composable
internal fun DmCallStageControlRow(
    context: Context,
    micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: AppViewModel,
    state: AppUiState,
    isLocalCameraOn: State<Boolean>,
    camPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isLocalScreenSharing: State<Boolean>,
    screenCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isSpeakerOn: State<Boolean>
) {
    // With all seven buttons shown the content is 7 × 44 + 6 × 9 = 362 dp wide, plus 28 dp of
    // horizontal padding, so it is 390 dp in all. The horizontal scroll keeps the buttons
    // reachable when the screen is narrower than that.
    Row(
        modifier =
            Modifier
                .horizontalScroll(
                    rememberScrollState()
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without the microphone permission the first tap asks for it instead of toggling mute.
        val onToggleMute =
            remember(context, micPermLauncher, viewModel) {
                {
                    // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is
                    // held, so any other value means not granted. In that case this tap only
                    // launches the request and toggleVoiceMute is not called.
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        viewModel.toggleVoiceMute()
                    }
                }
            }
        // The muted look, with a fixed fill and a 65% alpha dnd border, is the same one the deafen
        // button uses below. When not muted, the button uses the plain bgHover fill and the
        // default border.
        val muteBackground =
            if (state.isVoiceMuted) {
                Color(4280816919L)
            } else {
                BrivotorColors.bgHover
            }
        val muteBorder =
            if (state.isVoiceMuted) {
                BrivotorColors.dnd.copy(alpha = 0.65f)
            } else {
                BrivotorColors.border
            }
        IconButton(
            onClick = onToggleMute,
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(muteBackground)
                    .border(
                        1.dp,
                        muteBorder,
                        CircleShape
                    ),
            content = { MicIcon(state) }
        )

        // Deafening needs no permission check, so this lambda captures only viewModel and is
        // rebuilt only if that instance changes.
        val onToggleDeafen =
            remember(viewModel) {
                {
                    viewModel.toggleVoiceDeafen()
                }
            }
        val deafenBackground =
            if (state.isVoiceDeafened) {
                Color(4280816919L)
            } else {
                BrivotorColors.bgHover
            }
        val deafenBorder =
            if (state.isVoiceDeafened) {
                BrivotorColors.dnd.copy(alpha = 0.65f)
            } else {
                BrivotorColors.border
            }
        IconButton(
            onClick = onToggleDeafen,
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(deafenBackground)
                    .border(
                        1.dp,
                        deafenBorder,
                        CircleShape
                    ),
            content = { DeafenIcon(state) }
        )

        // isLocalCameraOn is the same State object on every recomposition, so this lambda is not
        // recreated when the camera turns on or off. The helper reads the current value itself on
        // each click.
        val onToggleCamera =
            remember(isLocalCameraOn, context, camPermLauncher, viewModel) {
                {
                    toggleCameraOrRequestPermission(
                        context,
                        camPermLauncher,
                        viewModel,
                        isLocalCameraOn
                    )
                }
            }
        // An active camera uses bgActive with the online border colour, unlike mute and deafen,
        // whose active state uses the dnd colour.
        val cameraBackground =
            if (isLocalCameraOn.value) {
                BrivotorColors.bgActive
            } else {
                BrivotorColors.bgHover
            }
        val cameraBorder =
            if (isLocalCameraOn.value) {
                BrivotorColors.online
            } else {
                BrivotorColors.border
            }
        IconButton(
            onClick = onToggleCamera,
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(cameraBackground)
                    .border(
                        1.dp,
                        cameraBorder,
                        CircleShape
                    ),
            content = { CameraIcon(isLocalCameraOn) }
        )

        // The camera flip button is only shown while the local camera is on.
        if (isLocalCameraOn.value) {
            // This block enters and leaves composition with the camera flag. Its remembered lambda
            // is dropped when the camera goes off and created again when it comes back on.
            val onSwitchCameraFacing =
                remember(viewModel) {
                    {
                        viewModel.switchLocalCameraFacing()
                    }
                }
            // The flip button uses fixed colours and the lighter borderLight border, since it has
            // no on/off state of its own.
            IconButton(
                onClick = onSwitchCameraFacing,
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(BrivotorColors.bgHover)
                        .border(
                            1.dp,
                            BrivotorColors.borderLight,
                            CircleShape
                        ),
                content = { Icon(Icons.Filled.Cameraswitch, contentDescription = "Kamerayı Çevir", tint = Color.White) }
            )
        }

        // As with the camera, the lambda is keyed on the State object, so toggleScreenShareOrStart
        // sees the sharing flag as it is at click time.
        val onToggleScreenShare =
            remember(isLocalScreenSharing, viewModel, context, screenCaptureLauncher) {
                {
                    toggleScreenShareOrStart(
                        viewModel,
                        context,
                        screenCaptureLauncher,
                        isLocalScreenSharing
                    )
                }
            }
        val screenShareBackground =
            if (isLocalScreenSharing.value) {
                BrivotorColors.bgActive
            } else {
                BrivotorColors.bgHover
            }
        val screenShareBorder =
            if (isLocalScreenSharing.value) {
                BrivotorColors.online
            } else {
                BrivotorColors.border
            }
        IconButton(
            onClick = onToggleScreenShare,
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(screenShareBackground)
                    .border(
                        1.dp,
                        screenShareBorder,
                        CircleShape
                    ),
            content = { ScreenShareIcon(isLocalScreenSharing) }
        )

        val onToggleSpeaker =
            remember(viewModel) {
                {
                    viewModel.toggleVoiceSpeakerphone()
                }
            }
        // An active speaker uses borderActive for its border rather than the online colour that
        // camera and screen share use.
        val speakerBackground =
            if (isSpeakerOn.value) {
                BrivotorColors.bgActive
            } else {
                BrivotorColors.bgHover
            }
        val speakerBorder =
            if (isSpeakerOn.value) {
                BrivotorColors.borderActive
            } else {
                BrivotorColors.border
            }
        IconButton(
            onClick = onToggleSpeaker,
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(speakerBackground)
                    .border(
                        1.dp,
                        speakerBorder,
                        CircleShape
                    ),
            content = { SpeakerIcon(isSpeakerOn) }
        )

        // End call is always shown and has no confirmation step. One tap calls endActiveDmCall
        // directly.
        val onEndCall =
            remember(viewModel) {
                {
                    viewModel.endActiveDmCall()
                }
            }
        // The 18% fill and 55% border alpha of dnd give this button a tinted look that stays the
        // same whatever the call state.
        IconButton(
            onClick = onEndCall,
            modifier =
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(
                        BrivotorColors.dnd.copy(
                            alpha = 0.18f
                        )
                    )
                    .border(
                        1.dp,
                        BrivotorColors.dnd.copy(
                            alpha = 0.55f
                        ),
                        CircleShape
                    ),
            content = EndCallIcon
        )
    }
}

/**
 * The permission is checked only when turning the camera on. For example, with the camera off and
 * CAMERA not granted, the request is launched and the camera is not toggled. With the camera
 * already on, toggleLocalCamera is called whatever the permission status.
 */
private fun toggleCameraOrRequestPermission(
    context: Context,
    camPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: AppViewModel,
    isLocalCameraOn: State<Boolean>
) {
    if (!isLocalCameraOn.value && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        camPermLauncher.launch(Manifest.permission.CAMERA)
    } else {
        viewModel.toggleLocalCamera()
    }
}

/**
 * When sharing is active a tap always stops it. Otherwise starting needs a MediaProjectionManager
 * and the user's consent through the system capture screen.
 */
private fun toggleScreenShareOrStart(
    viewModel: AppViewModel,
    context: Context,
    screenCaptureLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isLocalScreenSharing: State<Boolean>
) {
    if (isLocalScreenSharing.value) {
        viewModel.stopScreenShare()
    } else {
        // MEDIA_PROJECTION_SERVICE is the system service name for MediaProjectionManager. The type
        // check below turns a null result, or a service of any other type, into null.
        val systemService = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)
        val mpManager: MediaProjectionManager? =
            if ((systemService is MediaProjectionManager)) {
                systemService
            } else {
                null
            }
        if (mpManager != null) {
            // This only opens the system consent screen. Whether projection actually starts
            // depends on the ActivityResult that reaches the launcher's own callback.
            screenCaptureLauncher.launch(createFullDisplayCaptureIntent(mpManager))
        } else {
            // When no MediaProjectionManager is available, the user gets a toast instead of a
            // capture request, with true passed as the second argument, and the sharing state is
            // left unchanged.
            viewModel.showToast("Bu cihazda ekran paylaşımı desteklenmiyor.", true)
        }
    }
}
