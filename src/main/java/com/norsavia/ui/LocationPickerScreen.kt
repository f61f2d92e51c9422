/*
 * Shows a full-screen osmdroid map where the user taps to choose a point, then saves it as the
 * apiary location. It reads the current apiary id and the list of apiaries from the view model's
 * flows to find the saved record. That record sets the map's starting centre and zoom. A tap
 * stores the point in remembered Compose state, the AndroidView update block redraws a single
 * marker for it, and the save button hands the point to saveApiaryLocation before leaving through
 * onBack.
 */
package com.norsavia.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.norsavia.viewmodel.ApiaryViewModel
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * These composables hold the fixed title, icons, button label and hint used by the picker screen.
 */
@Composable
fun PickApiaryTitle() {
    Text(
        text = "ВЫБОР МЕСТА ПАСЕКИ",
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun LocationPickerBackIcon() {
    Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
}

@Composable
fun ConfirmLocationText() {
    Text("СОХРАНИТЬ МЕСТОПОЛОЖЕНИЕ")
}

@Composable
fun CheckIcon() {
    // The null description makes accessibility services skip this icon, since the button label
    // next to it already names the action.
    Icon(Icons.Default.Check, contentDescription = null)
}

@Composable
fun TapMapHint() {
    Text(
        "Нажмите на карту, чтобы отметить пасеку",
        modifier = Modifier.padding(12.dp),
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Map (osmdroid) on which a tap marks the apiary; saving stores the point through
 * saveApiaryLocation (locally, on the server, and the weather for it). The tile server is
 * OpenStreetMap unless the system property norsavia.tiles.url names another XYZ base URL.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationPickerScreen(viewModel: ApiaryViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val apiaryId by viewModel.apiaryIdFlow.collectAsState()
    val apiaries by viewModel.allApiaries.collectAsState()
    // saved is null when no apiary in the list has the current id, and the map then starts from
    // the fallback view.
    val saved = apiaries.firstOrNull { it.id == apiaryId }
    // picked starts as null each time the screen enters composition, so save stays disabled until
    // the user taps the map; the saved point is not preselected.
    var picked by remember { mutableStateOf<GeoPoint?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { PickApiaryTitle() },
                navigationIcon = { IconButton(onClick = onBack) { LocationPickerBackIcon() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface, titleContentColor = AppColors.textPrimary, navigationIconContentColor = AppColors.textPrimary)
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The factory runs once, when the view is created. The osmdroid user agent is set to
            // the package name before the MapView is built, and the starting centre and zoom come
            // from saved as it is at that moment.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    Configuration.getInstance().userAgentValue = ctx.packageName
                    MapView(ctx).apply {
                        // The custom source covers zoom levels 0 to 19 with 256-pixel ".png" tiles
                        // from a single base URL. The property is read only once, when the view is
                        // created.
                        setTileSource(System.getProperty("norsavia.tiles.url")?.let { XYTileSource("Tiles", 0, 19, 256, ".png", arrayOf(it)) } ?: TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        // Zoom 14 gives a close view when a saved latitude exists; otherwise zoom
                        // 5 gives a wide view.
                        controller.setZoom(if (saved?.latitude != null) 14.0 else 5.0)
                        // Latitude and longitude fall back to fixed values independently, so a
                        // record with only one coordinate mixes the saved value with a fallback.
                        controller.setCenter(GeoPoint(saved?.latitude ?: 55.75, saved?.longitude ?: 37.62))
                        overlays.add(MapEventsOverlay(object : MapEventsReceiver {
                            // Returning true consumes the tap, and long presses are left
                            // unhandled. Writing picked recomposes the screen, and the update
                            // block, which reads picked, runs again. It removes every Marker
                            // overlay, adds one marker anchored at its bottom centre so the pin
                            // tip sits on the point, keeps the events overlay and redraws the map.
                            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean { picked = p; return true }
                            override fun longPressHelper(p: GeoPoint): Boolean = false
                        }))
                    }
                },
                update = { map ->
                    map.overlays.removeAll { it is Marker }
                    picked?.let { point ->
                        map.overlays.add(Marker(map).apply { position = point; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM) })
                    }
                    map.invalidate()
                }
            )
            // The hint floats over the top centre of the map and stays visible after a point is
            // picked.
            Surface(Modifier.align(Alignment.TopCenter).padding(12.dp), shape = RoundedCornerShape(cornerSmall), color = AppColors.glassBg) {
                TapMapHint()
            }
            // Since the button is disabled while picked is null, the null check here is a guard
            // only. The toast and onBack follow the save call at once, without waiting for any
            // result from it.
            Button(
                onClick = {
                    picked?.let { viewModel.saveApiaryLocation(it.latitude, it.longitude) }
                    Toast.makeText(context, "Местоположение пасеки сохранено", Toast.LENGTH_SHORT).show()
                    onBack()
                },
                enabled = picked != null,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(cornerSmall),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
            ) {
                // The check icon, an 8dp gap and the label are laid out in the button's content
                // row.
                CheckIcon()
                Spacer(Modifier.width(8.dp))
                ConfirmLocationText()
            }
        }
    }
}
