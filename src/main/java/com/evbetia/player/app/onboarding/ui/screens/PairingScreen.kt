/*
 * Draws the device-pairing screen, which shows a QR code and a PIN side by side or stacked, plus a
 * bottom link to another sign-in path, and forwards navigation events outward. PairingScreen reads
 * screen size from the current Configuration and picks a landscape Row or a portrait Column. It
 * passes the same Configuration and orientation flag to QRSection, PINSection and the divider
 * composables, which size themselves as fractions of screenWidthDp and screenHeightDp. The pairing
 * arguments go into the view model once, and its state supplies the QR drawable and the PIN.
 * Outgoing navigation returns through state.latestEvent and is either handled by the view model or
 * passed to the container callback.
 */
package com.evbetia.player.app.onboarding.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.evbetia.player.R
import com.evbetia.player.app.onboarding.OnboardingEvent
import com.evbetia.player.app.onboarding.ui.custom.AutoSizeText
import com.evbetia.player.app.onboarding.ui.custom.SecondaryButton
import com.evbetia.player.app.onboarding.ui.custom.barlowFamily
import com.evbetia.player.app.onboarding.ui.custom.dpForScreen
import com.evbetia.player.app.onboarding.ui.custom.lineHeightForScreen
import com.evbetia.player.app.onboarding.ui.custom.spForScreen
import com.evbetia.player.app.onboarding.ui.theme.onboardingBackground
import com.evbetia.player.app.onboarding.ui.theme.onboardingExternalLink
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextDirtyWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingTextWhite
import com.evbetia.player.app.onboarding.ui.theme.onboardingViewWhite
import com.evbetia.player.app.onboarding.viewmodel.PairingScreenViewModel
import com.evbetia.player.app.onboarding.viewmodel.mock.MockPairingScreenViewModel
import com.evbetia.player.app.onboarding.viewstate.PairingScreenViewState

/**
 * Top-level pairing screen. The pinCode, loginUrl and ttl arguments are not drawn directly; they
 * are handed to the view model once, and everything on screen is read back from its state. Passing
 * model replaces the Hilt-provided view model, which is how the previews inject a mock.
 */
@Composable
fun PairingScreen(
    pinCode: String,
    loginUrl: String,
    ttl: Long,
    pushEventToContainer: (OnboardingEvent?) -> Unit,
    model: PairingScreenViewModel? = null
) {
    val configuration = LocalConfiguration.current
    // Orientation comes from comparing the two sizes rather than from configuration.orientation;
    // when width and height compare equal, the portrait branch is taken.
    val isLandscape = configuration.screenWidthDp.dpForScreen() > configuration.screenHeightDp.dpForScreen()
    // The elvis operator means hiltViewModel is only called when no model was supplied, so the
    // previews never need a Hilt graph.
    val viewModel = model ?: hiltViewModel<PairingScreenViewModel>()
    // Kept as a State rather than its current value so PINSection can read state.value itself and
    // recompose when the PIN changes.
    val state = viewModel.state.collectAsState()
    val context = LocalContext.current
    // Null until the view model has produced a QR image; QRSection then draws only the empty white
    // frame.
    val qrDrawable = state.value.qrDrawable

    // Keyed on Unit, so the screen view is reported once when this composable enters composition,
    // not on every recomposition; it runs again only if the screen leaves and re-enters
    // composition.
    LaunchedEffect(Unit) {
        viewModel.sendScreenView("NS_PAIRING_SCREEN")
    }

    // Also runs once per entry into composition, so later changes to pinCode, loginUrl or ttl from
    // the caller are not forwarded while the screen stays composed.
    LaunchedEffect(Unit) {
        viewModel.setPairingData(context, pinCode, loginUrl, ttl)
    }

    // The legacy sign-in is opened here; every other event goes to the container
    LaunchedEffect(state.value.latestEvent) {
        // The effect reruns only when latestEvent changes, so setting the same event twice in a
        // row does nothing the second time. On the first composition the initial value, which may
        // be null, is still passed to pushEventToContainer, whose parameter accepts null.
        if (state.value.latestEvent == OnboardingEvent.NavigateToEntryActivity) {
            viewModel.navigateToLegacySignIn(context)
        } else {
            pushEventToContainer(state.value.latestEvent)
        }
    }

    // Children are stacked in order: tinted backdrop, logo, central QR and PIN layout, then the
    // bottom-left block on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(onboardingBackground)
    ) {
        // requiredHeightIn lets the backdrop ignore the Box's height constraints and stay between
        // 700 and 1000 dpForScreen units. Crop fills the full width by trimming whatever
        // overflows.
        Image(
            painter = painterResource(id = R.drawable.onboarding_glow_bg),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .requiredHeightIn(min = 700.dpForScreen(), max = 1000.dpForScreen()),
            colorFilter = ColorFilter.tint(
                color = colorResource(id = R.color.brandColor)
            ),
            contentScale = ContentScale.Crop
        )

        // Built in steps so padding comes before the fixed height and width. Padding placed first
        // sits outside the size box, which pushes the logo in from the top-right corner without
        // shrinking it.
        var logoModifier: Modifier = Modifier

        if (isLandscape) {
            // With a 1270 by 715 configuration this gives 57.2dp top padding and 127dp end
            // padding.
            logoModifier = logoModifier
                .padding(
                    top = (configuration.screenHeightDp * 0.08).dp,
                    end = (configuration.screenWidthDp * 0.10).dp
                )
        } else {
            // With a 715 by 1270 configuration this gives 63.5dp top padding and 107.25dp end
            // padding.
            logoModifier = logoModifier
                .padding(
                    top = (configuration.screenHeightDp * 0.05).dp,
                    end = (configuration.screenWidthDp * 0.15).dp
                )
        }

        // These sizes use the raw screenWidthDp and screenHeightDp, not dpForScreen. For 1270 by
        // 715 in landscape, the logo box is 57.2dp tall and 152.4dp wide.
        logoModifier = logoModifier
            .align(Alignment.TopEnd)
            .height(
                if (isLandscape)
                    (configuration.screenHeightDp * 0.08).dp
                else
                    (configuration.screenHeightDp * 0.06).dp
            )
            .width(
                if (isLandscape)
                    (configuration.screenWidthDp * 0.12).dp
                else
                    (configuration.screenWidthDp * 0.15).dp
            )

        Image(
            painter = painterResource(id = R.drawable.onboarding_pairing_logo),
            contentDescription = null,
            modifier = logoModifier
        )

        // Landscape places the QR and PIN blocks side by side with a vertical divider. Portrait
        // stacks them, with a horizontal divider between two fixed spacers.
        if (isLandscape) {
            // For 1270 by 715 the row is 321.75dp tall and 876.3dp wide, centered and then lifted
            // 35.75dp. SpaceBetween puts the QR block at the left edge and the PIN block at the
            // right, with the divider between them.
            Row(
                modifier = Modifier
                    .height((configuration.screenHeightDp * 0.45).dp)
                    .width((configuration.screenWidthDp * 0.69).dp)
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .offset(y = -(configuration.screenHeightDp * 0.05).dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                QRSection(context, qrDrawable, true, configuration)
                VerticalDivider(context)
                PINSection(context, state, viewModel, true, configuration)
            }
        } else {
            // Inset by 20% of the width on each side, 18% of the height on top and 15% at the
            // bottom. For 715 by 1270 that is 143dp left and right, 228.6dp top and 190.5dp
            // bottom.
            Column(
                modifier = Modifier
                    .padding(
                        start = (configuration.screenWidthDp * 0.2).dp,
                        top = (configuration.screenHeightDp * 0.18).dp,
                        end = (configuration.screenWidthDp * 0.2).dp,
                        bottom = (configuration.screenHeightDp * 0.15).dp,
                    )
                    .fillMaxSize()
                    .align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                QRSection(context, qrDrawable, false, configuration)
                Spacer(modifier = Modifier.height(56.dpForScreen()))
                HorizontalDivider(context)
                Spacer(modifier = Modifier.height(56.dpForScreen()))
                // Receives the State holder itself, not a snapshot, so the PIN text tracks later
                // state updates.
                PINSection(context, state, viewModel, false, configuration)
            }
        }

        // Pinned to the bottom-left corner of the full-screen Box, independent of the central
        // layout. Only the start inset differs between orientations: 15% of the width in landscape
        // versus 20% in portrait.
        var nonPairedModifier = Modifier.align(Alignment.BottomStart)
        if (isLandscape)
            nonPairedModifier = nonPairedModifier.padding(
                start = (configuration.screenWidthDp * 0.15).dp,
                bottom = (configuration.screenHeightDp * 0.08).dp
            )
        else
            nonPairedModifier = nonPairedModifier.padding(
                start = (configuration.screenWidthDp * 0.2).dp,
                bottom = (configuration.screenHeightDp * 0.08).dp
            )

        Column(
            modifier = nonPairedModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = context.getString(R.string.onboarding_pairing_screen_other_title),
                modifier = Modifier.padding(start = 10.dpForScreen()),
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = onboardingTextDirtyWhite,
                    fontSize = 16.spForScreen(),
                    fontWeight = FontWeight.Normal,
                    fontFamily = barlowFamily,
                    lineHeight = 18.lineHeightForScreen()
                )
            )

            Spacer(modifier = Modifier.height(10.dpForScreen()))

            // Read once into a local so the same string is shown on the button and reported as the
            // click label.
            val otherButtonText = context.getString(R.string.onboarding_pairing_screen_other_button)

            // The click first logs, then sets NavigateToEntryActivity through onEvent. The sign-in
            // screen opens from the latestEvent effect above once that event appears in state, not
            // from this lambda.
            SecondaryButton(
                isLandscape = isLandscape,
                configuration = configuration,
                icon = R.drawable.ic_settings_gear,
                text = otherButtonText,
                action = {
                    viewModel.sendButtonClick("NS_PAIRING_SCREEN", otherButtonText)
                    viewModel.onEvent(OnboardingEvent.NavigateToEntryActivity)
                }
            )
        }
    }
}

/**
 * Left or upper block: a title, body text and a white square holding the QR image. Width is a
 * quarter of the screen width in landscape and full width otherwise; height is half or a quarter
 * of the screen height respectively.
 */
@Composable
fun QRSection(context: Context, qrDrawable: Drawable?, isLandscape: Boolean, configuration: Configuration) {
    Column(
        modifier = Modifier
            .then(
                if (isLandscape)
                    Modifier.width((configuration.screenWidthDp * 0.25).dp)
                else
                    Modifier.fillMaxWidth()
            )
            .then(
                Modifier
                    .height(
                        if (isLandscape)
                            (configuration.screenHeightDp * 0.5).dp
                        else
                            (configuration.screenHeightDp * 0.25).dp
                    )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = context.getString(R.string.onboarding_pairing_screen_qr_title),
            modifier = Modifier,
            style = MaterialTheme.typography.titleLarge.copy(
                color = onboardingTextWhite,
                fontSize = 34.spForScreen(),
                fontWeight = FontWeight.Bold,
                fontFamily = barlowFamily,
                lineHeight = 36.lineHeightForScreen()
            )
        )
        Spacer(modifier = Modifier.height(16.dpForScreen()))
        Text(
            text = context.getString(R.string.onboarding_pairing_screen_qr_body),
            modifier = Modifier,
            style = MaterialTheme.typography.bodySmall.copy(
                color = onboardingTextDirtyWhite,
                fontSize = 16.spForScreen(),
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                lineHeight = 18.lineHeightForScreen()
            )
        )
        Spacer(modifier = Modifier.height(22.dpForScreen()))
        // The square is sized from the screen height in landscape and the screen width in
        // portrait. For both 1270 by 715 and 715 by 1270 that gives 185.9dp, and the 24% image
        // inside is 171.6dp, leaving about 7dp of white margin on each side. The frame is drawn
        // even without a drawable, so the layout does not shift when the QR arrives.
        Box(
            modifier = Modifier
                .size(
                    if (isLandscape)
                        (configuration.screenHeightDp * 0.26).dp
                    else
                        (configuration.screenWidthDp * 0.26).dp
                )
                .background(
                    color = onboardingViewWhite,
                    shape = RoundedCornerShape(8.dpForScreen())
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // rememberDrawablePainter wraps the Android Drawable as a Compose Painter, and Fit
            // keeps the image's aspect ratio inside the square.
            qrDrawable?.let { drawable ->
                Image(
                    painter = rememberDrawablePainter(drawable),
                    contentDescription = "QR code image",
                    modifier = Modifier
                        .size(
                            if (isLandscape)
                                (configuration.screenHeightDp * 0.24).dp
                            else
                                (configuration.screenWidthDp * 0.24).dp
                        )
                        .align(Alignment.Center),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * "Or" separator for the landscape row: a line one unit wide above the text and another below it.
 */
@Composable
fun VerticalDivider(context: Context) {
    Column(
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both lines carry the same weight, so only their ratio matters. They split the Column's
        // leftover height equally, which centers the text vertically, and the weights make the
        // Column take the full height its parent Row allows.
        Spacer(
            modifier = Modifier
                .width(1.dpForScreen())
                .weight(0.1f)
                .background(onboardingViewWhite)
        )

        Text(
            text = context.getString(R.string.onboarding_pairing_screen_or),
            modifier = Modifier.padding(vertical = 16.dpForScreen()),
            style = MaterialTheme.typography.bodyLarge.copy(
                color = onboardingTextDirtyWhite,
                fontSize = 16.spForScreen(),
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                lineHeight = 18.lineHeightForScreen()
            )
        )
        Spacer(
            modifier = Modifier
                .width(1.dpForScreen())
                .weight(0.1f)
                .background(onboardingViewWhite)
        )
    }
}

/**
 * "Or" separator for portrait: each of the two horizontal lines takes half of the width left after
 * the text and the two 8-unit gaps.
 */
@Composable
fun HorizontalDivider(context: Context) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Spacer(
            modifier = Modifier
                .height(1.dpForScreen())
                .weight(0.1f)
                .background(onboardingViewWhite)
        )

        Spacer(modifier = Modifier.width(8.dpForScreen()))

        // Unlike VerticalDivider, this text takes its font weight from titleLarge and sets no font
        // family or line height, so those follow the theme.
        Text(
            text = context.getString(R.string.onboarding_pairing_screen_or),
            modifier = Modifier.padding(vertical = 16.dpForScreen()),
            style = MaterialTheme.typography.bodyLarge.copy(
                color = onboardingTextDirtyWhite,
                fontSize = 16.spForScreen(),
                fontWeight = MaterialTheme.typography.titleLarge.fontWeight,
            )
        )

        Spacer(modifier = Modifier.width(8.dpForScreen()))

        Spacer(
            modifier = Modifier
                .height(1.dpForScreen())
                .weight(0.1f)
                .background(onboardingViewWhite)
        )
    }
}

/**
 * Right or lower block: a title, instruction text with a highlighted domain, and the PIN. It is
 * sized like QRSection except that the landscape width is 26% of the screen width instead of 25%.
 */
@Composable
fun PINSection(
    context: Context,
    state: State<PairingScreenViewState>,
    viewModel: PairingScreenViewModel,
    isLandscape: Boolean,
    configuration: Configuration
) {
    Column(
        modifier = Modifier
            .then(
                if (isLandscape)
                    Modifier.width((configuration.screenWidthDp * 0.26).dp)
                else
                    Modifier.fillMaxWidth()
            )
            .then(
                Modifier
                    .height(
                        (configuration.screenHeightDp * (if (isLandscape) 0.5 else 0.25)).dp
                    )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = context.getString(R.string.onboarding_pairing_screen_pin_title),
            modifier = Modifier,
            style = MaterialTheme.typography.titleLarge.copy(
                color = onboardingTextWhite,
                fontSize = 34.spForScreen(),
                fontWeight = FontWeight.Bold,
                fontFamily = barlowFamily,
                lineHeight = 36.lineHeightForScreen()
            )
        )

        Spacer(modifier = Modifier.height(16.dpForScreen()))

        // Built as body_1, a space, the domain, a space and body_3. The domain comes from a string
        // resource through getDomainFromQrURL, not from the loginUrl passed to PairingScreen, and
        // it is only recolored, with no click handling attached.
        val pinPageText = buildAnnotatedString {
            append(context.getString(R.string.onboarding_pairing_screen_pin_body_1))
            append(" ")

            withStyle(style = SpanStyle(color = onboardingExternalLink)) {
                append(
                    viewModel.getDomainFromQrURL(context.getString(R.string.onboarding_pairing_screen_pin_body_2))
                )
            }
            append(" ")
            append(context.getString(R.string.onboarding_pairing_screen_pin_body_3))
        }

        Text(
            text = pinPageText,
            modifier = Modifier,
            style = MaterialTheme.typography.bodySmall.copy(
                color = onboardingTextDirtyWhite,
                fontSize = 16.spForScreen(),
                fontWeight = FontWeight.Normal,
                fontFamily = barlowFamily,
                lineHeight = 18.lineHeightForScreen()
            )
        )

        Spacer(modifier = Modifier.height(8.dpForScreen()))

        // Until the view model's state has a pinCode, the fallback string is formatted and shown
        // in its place; maxLines = 1 keeps the PIN on a single line.
        AutoSizeText(
            text = viewModel.formatStringWithHyphens(state.value.pinCode ?: "000000"),
            modifier = Modifier,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge.copy(
                color = onboardingTextWhite,
                fontSize = 77.spForScreen(),
                fontWeight = FontWeight.Bold,
                fontFamily = barlowFamily
            )
        )
    }
}

/**
 * Each preview builds a mock view model so PairingScreen skips hiltViewModel, passes fixed pairing
 * arguments, and uses a container callback that does nothing.
 */
@Composable
@Preview(apiLevel = 34, device = "id:tv_4k", showBackground = true, uiMode = Configuration.UI_MODE_TYPE_TELEVISION, widthDp = 1270, heightDp = 715)
fun PairingScreenTvPreview() {
    val model = MockPairingScreenViewModel()

    PairingScreen("A7-3k-FX", "https://www.wikipedia.org", 1234567890, {}, model)
}

@Composable
@Preview(apiLevel = 34, device = "id:tv_720p")
fun PairingScreenTabletPreview() {
    val model = MockPairingScreenViewModel()

    PairingScreen("A7-3k-FX", "https://www.wikipedia.org", 1234567890, {}, model)
}

/**
 * Uses the TV preview's width and height swapped, so the screen is drawn with its width smaller
 * than its height.
 */
@Composable
@Preview(apiLevel = 34, device = "id:tv_4k, orientation=landscape", showBackground = true, uiMode = Configuration.UI_MODE_TYPE_TELEVISION, widthDp = 715, heightDp = 1270)
fun PairingScreenTvPortraitPreview() {
    val model = MockPairingScreenViewModel()

    PairingScreen("A7-3k-FX", "https://www.wikipedia.org", 1234567890, {}, model)
}

/**
 * Also sets the width below the height (405 by 720), whatever orientation the device string names.
 */
@Composable
@Preview(apiLevel = 34, device = "id:tv_720p, orientation=landscape", widthDp = 405, heightDp = 720)
fun PairingScreenTabletPortraitPreview() {
    val model = MockPairingScreenViewModel()

    PairingScreen("A7-3k-FX", "https://www.wikipedia.org", 1234567890, {}, model)
}
