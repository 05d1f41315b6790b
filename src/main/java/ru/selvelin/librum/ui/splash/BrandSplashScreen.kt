/*
 * Draws a full-screen branded splash in three layers inside one Box: a radial glow on a Canvas, a
 * centered logo with title and tagline, and a short rule with three small text lines near the
 * bottom. Later children of the Box draw over earlier ones, so the glow always stays underneath.
 * Every color switches on the single systemDark flag.
 */
package ru.selvelin.librum.ui.splash

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.selvelin.librum.ui.components.LibrumLogo
import ru.selvelin.librum.ui.theme.LibrumInk
import ru.selvelin.librum.ui.theme.LibrumPaper
import ru.selvelin.librum.ui.theme.LibrumRed

@Composable
fun BrandSplashScreen(systemDark: Boolean) {
    // In dark mode, fixed near-black and off-white replace the theme colors. The dot takes the
    // same off-white as the text, so the logo's red accent disappears in dark mode.
    val background = if (systemDark) Color(0xFF0E0F10) else LibrumPaper
    val foreground = if (systemDark) Color(0xFFF4F1EA) else LibrumInk
    val dot = if (systemDark) Color(0xFFF4F1EA) else LibrumRed
    Box(
        Modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Soft radial glow anchored near the bottom-left corner
        Canvas(Modifier.fillMaxSize()) {
            // Places the centre just past the bottom-left corner. On a 400×800 canvas it lands at
            // (8, 832), and the radius below is 420.
            val center = Offset(size.width * 0.02f, size.height * 1.04f)
            val colors = if (systemDark) {
                listOf(Color(0xFF4A4B4D), Color(0xFF222325), Color.Transparent)
            } else {
                listOf(Color(0xFFD8D2C8), Color(0xFFEDE8E0), Color.Transparent)
            }
            // The gradient radius matches the circle radius. That puts the Transparent stop
            // exactly on the circle's edge, so no hard rim shows.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = colors,
                    center = center,
                    radius = size.minDimension * 1.05f,
                ),
                radius = size.minDimension * 1.05f,
                center = center,
            )
        }

        // The 96dp bottom padding adds height below the content. Centering this taller block
        // raises the logo about 48dp above true centre.
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(bottom = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LibrumLogo(foreground, dot, Modifier.size(126.dp))
            Spacer(Modifier.height(16.dp))
            Text(
                "L I B R U M",
                color = foreground,
                fontSize = 25.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Alpha 0.90 dims the tagline slightly against the title.
            Text(
                "B O O K S   B E L O N G   H E R E",
                color = foreground.copy(alpha = 0.90f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 1.5.sp,
            )
        }

        // spacedBy adds 4dp between every child, Spacer included. The gap between the rule and "R
        // E A D" is therefore 4 + 8 + 4 = 16dp.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 54.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .width(34.dp)
                    .height(1.dp)
                    .background(foreground.copy(alpha = 0.85f)),
            )
            Spacer(Modifier.height(8.dp))
            // Each phrase is its own Text, so the three lines stack with 4dp gaps.
            Text("R E A D", color = foreground, fontSize = 9.sp, letterSpacing = 2.sp)
            Text("A   C A L M E R   W A Y", color = foreground, fontSize = 9.sp, letterSpacing = 1.6.sp)
            Text("T O   L I V E", color = foreground, fontSize = 9.sp, letterSpacing = 2.sp)
        }
    }
}
