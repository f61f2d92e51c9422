package com.norsavia.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.norsavia.data.OnboardingManager
import com.norsavia.network.SubscriptionStatusResponse
import kotlinx.coroutines.CoroutineScope

@Composable
private fun SettingsScreenContent(
    email: String,
    onManageClick: () -> Unit,
    onUpgradeClick: () -> Unit,
    onHelpClick: () -> Unit,
    onContactClick: () -> Unit,
    onSignOutClick: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    addressState: MutableState<String>,
    subscriptionState: MutableState<SubscriptionStatusResponse?>,
    handler: UriHandler,
    pendingState: MutableState<Boolean>,
    padding: PaddingValues
) {
    // Insets from the caller's padding apply first, then a fixed 16dp margin, and scrolling is
    // added last, so the scrolling area sits inside both paddings instead of scrolling under them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // –ü—Ä–æ—Ñ–∏–ª—å –ø–æ–ª—å–∑–æ–≤–∞—Ç–µ–ª—è
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            profileCard(scope, nameState, phoneState, addressState, context)
        }
        
        // –ü—Ä–æ–≤–µ—Ä–∫–∞ –Ω–∞ –∞–¥–º–∏–Ω–∞
        val currentSubscription = currentSubscription(subscriptionState)
        // A user counts as admin when the current subscription is VIP or the lowercased email
        // equals one fixed address. A null subscription leaves only the email test. Only the typed
        // email is lowercased, so the fixed address must stay lowercase to ever match.
        val currentIsAdmin = currentSubscription?.isVip == true || email.lowercase() == "owner@mail.example"
        
        // –£–ø—Ä–∞–≤–ª–µ–Ω–∏–µ –ø–æ–¥–ø–∏—Å–∫–æ–π/–ê–¥–º–∏–Ω
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { rowClick(currentIsAdmin, onManageClick, onUpgradeClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 4.dp,
            border = BorderStroke(
                width = 2.dp,
                color = if (currentIsAdmin) Color(0xFFFFD700) else AppColors.primary
            )
        ) {
            // The content gets the same admin flag as the click handler and the gold border, so
            // the label, the action and the colour always agree.
            rowContent(currentIsAdmin, onManageClick, onUpgradeClick)
        }
        
        // –ò–Ω—Ñ–æ—Ä–º–∞—Ü–∏—è –æ –ø–æ–¥–ø–∏—Å–∫–µ
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            subscriptionRow(email, context)
        }
        
        // The clip comes before clickable so the press ripple stays inside the rounded corners.
        // The other tappable cards follow the same order.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { manageClick(onManageClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            manageRow()
        }
        
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { helpClick(onHelpClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            helpRow()
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerMedium))
                .clickable { contactClick(onContactClick) },
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            contactRow()
        }

        // Dark/Light mode toggle
        val isDarkModeState = remember { mutableStateOf(AppColors.isDarkMode()) }
        // Both remembered values are computed once, when this column enters composition. The
        // dark-mode flag is not read again from AppColors on recomposition, so after that only
        // writes to the state change it.
        val onboardingManager = remember { OnboardingManager.getInstance(context) }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            managerRow(onboardingManager, isDarkModeState)
        }

        // –¢–∞–±–ª–∏—Ü–∞ —Å–æ—Å—Ç–æ—è–Ω–∏–π –ø—á–µ–ª–æ–≤–æ–¥—Å—Ç–≤–∞
        val stateRowMessage = remember { mutableStateOf<String?>(null) }
        // The dialog flag and its message are held here and passed down. They keep their values
        // across recompositions for as long as this column stays composed.
        val isStateRowDialogOpen = remember { mutableStateOf(false) }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            stateRow(scope, context, isStateRowDialogOpen, stateRowMessage)
        }

        // –ü–æ–¥–≤–∞–ª –Ω–∞—Å—Ç—Ä–æ–µ–∫
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(cornerMedium),
            color = AppColors.surface,
            tonalElevation = 0.dp,
            shadowElevation = 2.dp
        ) {
            bottomRow(handler, context, scope, pendingState, email)
        }
        
        // –ö–Ω–æ–ø–∫–∞ –≤—ã—Ö–æ–¥–∞
        Button(
            onClick = { signOutClick(context, onSignOutClick) },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(cornerSmall),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppColors.error.copy(alpha = 0.1f),
                contentColor = AppColors.error
            )
        ) {
            // The label is kept to one line that does not wrap and ends in an ellipsis, so long
            // text cannot grow past the fixed 48dp button height.
            Text(
                "–í—ã–π—Ç–∏ –∏–∑ –∞–∫–∫–∞—É–Ω—Ç–∞",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}
