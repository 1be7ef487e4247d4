package ru.velvavio.polarwave3

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.velvavio.polarwave3.ui.theme.PolarWave3Theme
import ru.velvavio.polarwave3.ui.theme.Purple40

/** The start: creates the view model, asks for the Bluetooth permissions and shows the one screen. */
class MainActivity : ComponentActivity() {
    private val vm: PolarViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}.launch(perms)
        setContent {
            PolarWave3Theme {
                Surface(Modifier.fillMaxSize()) { PolarScreen(vm) }
            }
        }
    }
}

private fun fmt(v: Number?, digits: Int = 1): String =
    v?.let { String.format(Locale.US, "%.${digits}f", it.toDouble()) } ?: "—"

@Composable
fun PolarScreen(vm: PolarViewModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(vm.status, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { if (vm.isScanning) vm.stopScan() else vm.startScan() }) {
                Text(if (vm.isScanning) "Остановить скан" else "Сканировать")
            }
            Button(onClick = { if (vm.recording) vm.stopRecording() else vm.startRecording() }) {
                Text(if (vm.recording) "Остановить запись" else "Записать")
            }
        }
        vm.recordingPath?.let { Text("Папка записи: $it") }

        Text("Устройства", style = MaterialTheme.typography.titleMedium)
        vm.devices.forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${d.name}\n${d.address} · ${d.rssi} dBm" + if (d.isPolar) " · Polar" else "", Modifier.weight(1f))
                if (vm.isLinked(d.polarDeviceId)) Button(onClick = { vm.disconnect(d.polarDeviceId!!) }) { Text("Отключить") }
                else Button(onClick = { vm.connectTo(d) }) { Text("Подключить") }
            }
        }

        vm.channels.forEach { ch ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Text("${ch.name} · ${ch.role} · ${ch.conn}", fontWeight = FontWeight.Bold)
                    Text("Батарея: ${ch.battery?.let { "$it%" } ?: "—"} · ЧСС: ${ch.hr ?: "—"} · RR: ${ch.rr.joinToString(" ")}")
                    Text("Дыхание по ACC: ${fmt(ch.accBreathingRate)} /мин · качество ${fmt(ch.accQuality, 2)} · " +
                        (if (ch.accInMotion) "движение" else "покой") + " (${ch.accMotionLevel ?: "—"} mg)")
                    Text("Дыхание по RR: ${fmt(ch.rsaBreathingRate)} /мин · амплитуда ${fmt(ch.rsaAmplitudeBpm)} уд/мин · " +
                        "качество ${fmt(ch.rsaQuality, 2)} · вагусный тонус ${fmt(ch.vagalTone, 2)}")
                    Text("Дыхание по PPG: ${fmt(ch.pvvRateBpm)} /мин" +
                        if (DyadConfig.showBiofeedbackPower) " · мощность AR ${fmt(ch.pvvArPower, 3)}" else "")
                }
            }
        }

        vm.getBreathingChannel()?.let { ch ->
            Text("Волна дыхания (${ch.name}) · drive ${fmt(ch.breathDrive, 2)}")
            Wave(ch.breathingWave, colorResource(R.color.teal_700))
        }
        vm.getPpgChannel()?.let { ch ->
            Text("Пульсовая волна (${ch.name})")
            Wave(ch.ppgWave, Color(0xFFB3261E))
            Text("Дыхательная волна PPG")
            Wave(ch.pvvWave, Purple40)
        }

        val plv = vm.dyadPlv
        val level = when {
            plv == null -> ""
            plv >= DyadConfig.plvCoreg -> " · корегуляция"
            plv >= DyadConfig.plvTuning -> " · подстройка"
            else -> " · нет синхронии"
        }
        Text("Синхрония пары OH1: PLV ${fmt(plv, 2)} · опережение ${vm.dyadLeadDeg?.let { "$it°" } ?: "—"}$level")
        if (DyadConfig.showGuidanceHint) Text("Подсказка: дышите вместе, ${fmt(DyadConfig.targetTempoBpm)} вдохов в минуту")

        Text("Журнал", style = MaterialTheme.typography.titleMedium)
        vm.log.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun Wave(points: FloatArray, color: Color) {
    Canvas(Modifier.fillMaxWidth().height(72.dp)) {
        if (points.size < 2) return@Canvas
        val path = Path()
        points.forEachIndexed { i, v ->
            val x = size.width * i / (points.size - 1)
            val y = size.height * (1f - v) / 2f
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(2.dp.toPx()))
    }
}
