/*
 * Builds the app's whole interface in code and redraws it from scratch whenever the shared
 * Listener state changes: onStart adds the `show` callback to Listener.watchers, and onStop
 * removes it. render shows the counting screen while Listener.session is non-null and the home
 * screen otherwise. The home screen reads and writes settings and past records through
 * Listener.store. Listening is started through ListenService only once the needed permissions are
 * granted or have been asked for. A 100 ms main-thread tick copies Listener.over into the progress
 * bar, so `meter` must always point at the bar in the layout currently on screen.
 */
package com.solvanex.quarorio

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import quarorio.core.SessionRecord

/**
 * The phone's whole interface: the home screen with settings and past sessions,
 * and the counter while a session runs.
 */
class MainActivity : Activity() {

    /**
     * Kept as one lambda instance so that onStop removes the same reference onStart added; a fresh
     * lambda would not match when removing.
     */
    private val show: () -> Unit = { render() }

    /**
     * Bound to the main looper, so the meter tick runs on the UI thread and can touch views
     * directly.
     */
    private val tick = Handler(Looper.getMainLooper())

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        Listener.attach(this)
        // Checks the launching intent too, so the extra works when the activity is created fresh
        // as well as when onNewIntent reuses it.
        asked(intent)
    }

    // An intent carrying the "listen" extra starts listening straight away.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        asked(intent)
    }

    /**
     * A missing extra or a null intent counts as false. Nothing happens while already hearing, so
     * repeated intents do not restart listening.
     */
    private fun asked(intent: Intent?) {
        if (intent?.getBooleanExtra("listen", false) == true &&
            !Listener.isHearing
        ) {
            start()
        }
    }

    override fun onStart() {
        super.onStart()
        Listener.watchers.add(show)
        wasCounting = null
        render()
        // Reposts itself every 100 ms until onStop. For example, over = 30 gives 100*30/60 = 50;
        // over = 90 gives 150, clamped to 100. On the home screen meter is null, so nothing is
        // written.
        tick.post(object : Runnable {
            override fun run() {
                meter?.progress = (100 * Listener.over / 60).toInt()
                    .coerceIn(0, 100)
                tick.postDelayed(this, 100)
            }
        })
    }

    override fun onStop() {
        Listener.watchers.remove(show)
        // Clearing everything stops the self-reposting runnable, so the next onStart cannot leave
        // two ticks running.
        tick.removeCallbacksAndMessages(null)
        super.onStop()
    }

    private var wasCounting: Boolean? = null

    /**
     * Set by countingScreen and cleared in render before the new layout is built, so the tick
     * never writes into a discarded bar.
     */
    private var meter: ProgressBar? = null

    // Rebuilds the whole layout for whichever screen applies.
    private fun render() {
        val session = Listener.session
        val counting = session != null
        // Keep the screen on while counting.
        if (counting) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        meter = null
        setContentView(if (counting) countingScreen() else homeScreen())
    }

    // Asks for whatever permissions are still missing, or starts listening if none are.
    private fun start() {
        // With API 33 or later, the microphone granted and notifications not granted, wanted is
        // just POST_NOTIFICATIONS, so a request is made instead of starting.
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isEmpty()) ListenService.start(this)
        else requestPermissions(wanted.toTypedArray(), 1)
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, results: IntArray) {
        // Ignores the result arrays and the request code and re-checks only the microphone.
        // Listening therefore starts even if notifications were refused.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            ListenService.start(this)
        } else {
            AlertDialog.Builder(this)
                .setMessage("The microphone is not allowed. Allow it in Settings › Apps › QuaroRio.")
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private val bg = Color.parseColor("#101614")
    private val panel = Color.parseColor("#1a2320")
    private val text = Color.parseColor("#eef3f0")
    private val dim = Color.parseColor("#9db0a8")
    private val go = Color.parseColor("#3ddc84")
    private val stop = Color.parseColor("#e5484d")

    /**
     * Truncates toward zero; at density 2.75, dp(20) = 55 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // --- Home ----------------------------------------------------------------------

    private fun homeScreen(): View {
        val store = Listener.store

        val page = column(dp(20))

        page.addView(label("QuaroRio", 30f, text, bold = true))
        page.addView(label(
            "Keep your phone on you or by the basket. It hears your putts hit the chains and counts them — also locked, also with music on.",
            15f, dim,
        ), gap(4))

        page.addView(big("Start listening", go, Color.BLACK, 96) { start() }, gap(16))

        // --- How many putters, per round ---------------------------------------------
        page.addView(label("Putters you throw each round", 17f, text), gap(22))
        page.addView(label(
            "Before you walk up to collect them. When they all go in, the round ends by itself; after a miss, clap twice.",
            13f, dim,
        ))

        // Each stepper press writes the store and then shows the value read back from it, not the
        // value it computed.
        val discs = label(store.discsPerRound.toString(), 26f, text, bold = true)
            .apply { gravity = Gravity.CENTER }
        page.addView(stepper(
            discs,
            minus = { store.discsPerRound = store.discsPerRound - 1; discs.text = "${store.discsPerRound}" },
            plus = { store.discsPerRound = store.discsPerRound + 1; discs.text = "${store.discsPerRound}" },
        ), gap(8))

        page.addView(toggle("Say the count out loud", store.voice) { store.voice = it }, gap(14))
        page.addView(toggle("Two claps end the round", store.claps) { store.claps = it })

        // --- Recent sessions -----------------------------------------------------------

        page.addView(label("SESSIONS", 12f, dim, bold = true), gap(22))

        val records = store.records
        // Only this placeholder shows when the store has no records; the loop then adds nothing.
        if (records.isEmpty()) page.addView(label("None yet.", 16f, dim), gap(8))
        for (record in records) {
            val when_ = DateUtils.formatDateTime(
                this, record.startedAt,
                DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME,
            )
            val edited = if (record.edited) " (edited)" else ""
            // With made 18, attempts 24 and percent 75, the first line reads "18 of 24 · 75%",
            // plus " (edited)" if the record was edited; the date and time go on the second line.
            val row = big(
                "${record.made} of ${record.attempts} · ${record.percent}%$edited\n$when_",
                panel, text, 68,
            ) { edit(record) }
            row.textSize = 16f
            page.addView(row, gap(8))
        }

        return ScrollView(this).apply {
            setBackgroundColor(bg)
            addView(page)
        }
    }

    // --- Correcting a session ------------------------------------------------------

    private fun edit(record: SessionRecord) {
        val store = Listener.store

        val made = label("", 24f, text, bold = true).apply { gravity = Gravity.CENTER }
        val attempts = label("", 24f, text, bold = true).apply { gravity = Gravity.CENTER }

        // Works on the current copy from the store, matched by start time, not the row
        // that was tapped.
        fun fill() {
            val now = store.records.firstOrNull { it.startedAt == record.startedAt }
            if (now != null) { made.text = "${now.made}"; attempts.text = "${now.attempts}" }
        }
        // Returns silently if the record is no longer in the store. Otherwise it writes made or
        // attempts shifted by one (18 made with madeBy -1 gives correct(now, 17, …)). No range is
        // checked here.
        fun change(madeBy: Int = 0, thrownBy: Int = 0) {
            val now = store.records.firstOrNull { it.startedAt == record.startedAt } ?: return
            store.correct(now, now.made + madeBy, now.attempts + thrownBy)
            fill()
        }
        fill()

        val page = column(dp(20)).apply {
            addView(label("Made", 15f, dim))
            addView(stepper(made, { change(madeBy = -1) }, { change(madeBy = +1) }))
            addView(label("Thrown", 15f, dim), gap(12))
            addView(stepper(attempts, { change(thrownBy = -1) }, { change(thrownBy = +1) }))
        }

        // Dismissing by any route calls render, so the home list shows the corrected or removed
        // session. Done needs no handler because it only dismisses.
        val dialog = AlertDialog.Builder(this)
            .setView(page)
            .setPositiveButton("Done", null)
            .setOnDismissListener { render() }
            .create()

        // Deleting takes two presses.
        var armed = false
        // Created with an empty action because the listener below has to refer to the button to
        // change its text. Once armed, it stays armed until the dialog closes.
        val remove = big("Remove this session", panel, stop, 60) {}
        remove.setOnClickListener {
            if (!armed) { armed = true; remove.text = "Press again to remove" }
            else {
                // Looks the record up by start time again. If it is already gone, nothing is
                // removed, but the dialog still closes.
                store.records.firstOrNull { it.startedAt == record.startedAt }
                    ?.let { store.remove(it) }
                dialog.dismiss()
            }
        }
        page.addView(remove, gap(18))

        dialog.show()
    }

    // --- Counting ------------------------------------------------------------------

    private fun countingScreen(): View {
        // Only reached from render when session is non-null.
        val session = Listener.session!!
        val finished = session.finished

        val page = column(dp(16)).apply { setBackgroundColor(bg) }

        // Tapping this restarts listening, asking for permissions first if needed.
        if (!Listener.isHearing) {
            page.addView(big("Not listening — tap here\n${Listener.problem ?: ""}", stop, Color.WHITE, 100) {
                // With the microphone granted, the service starts directly. Otherwise the full
                // start flow asks for whatever is missing.
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED
                ) ListenService.start(this) else start()
            })
        }

        val number = label("${session.current}", 150f, text, bold = true).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
        }
        // Zero height with weight 1 lets the count take all the height the other controls leave.
        page.addView(number, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // Shows one more than the rounds completed so far.
        page.addView(label("Round ${session.rounds.size + 1}", 20f, dim).apply { gravity = Gravity.CENTER })
        page.addView(
            label(
                if (finished.attempts <= 0) "No round finished yet"
                else "${finished.made} of ${finished.attempts} · ${finished.made * 100 / finished.attempts}%",
                17f, dim,
            ).apply { gravity = Gravity.CENTER },
        )

        // Shows Listener.over, updated by the tick started in onStart.
        page.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            meter = this
        }, gap(12))

        page.addView(LinearLayout(this).apply {
            // Equal weights give the two buttons half the row each, with 12 dp between them.
            addView(big("−1", panel, text, 120) { Listener.adjust(-1) }.apply {
                textSize = 40f
            }, LinearLayout.LayoutParams(0, dp(120), 1f).apply { marginEnd = dp(6) })
            addView(big("+1", panel, text, 120) { Listener.adjust(+1) }.apply {
                textSize = 40f
            }, LinearLayout.LayoutParams(0, dp(120), 1f).apply { marginStart = dp(6) })
        }, gap(14))

        page.addView(big("End round", panel, text, 84) { Listener.endRound() }, gap(12))
        page.addView(big("Finish", go, Color.BLACK, 84) { Listener.finish() }, gap(12))

        return page
    }

    // --- Widgets -------------------------------------------------------------------

    private fun column(padding: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
        // Keeps the controls clear of the system bars and display cutouts.
        setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars() or
                    WindowInsets.Type.displayCutout())
            // Always computed from the original padding, so repeated inset passes do not
            // accumulate.
            v.setPadding(padding + bars.left, padding + bars.top, padding + bars.right,
                padding + bars.bottom)
            insets
        }
    }

    /**
     * top is in dp and is converted here.
     */
    private fun gap(top: Int) =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    private fun label(words: String, size: Float, colour: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = words
            textSize = size
            setTextColor(colour)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * A large button: flat, rounded, bold, without all caps or the pressed-state animation.
     */
    private fun big(words: String, fill: Int, ink: Int, height: Int, click: () -> Unit) =
        Button(this).apply {
            text = words
            isAllCaps = false
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ink)
            minHeight = dp(height)
            // Sets TextView's minHeight and View's minimumHeight alike, so neither lower floor
            // lets the button shrink below the height.
            minimumHeight = dp(height)
            // Removing the animator drops the raised-elevation effect on press.
            stateListAnimator = null
            background = GradientDrawable().apply {
                setColor(fill)
                cornerRadius = dp(18).toFloat()
            }
            setOnClickListener { click() }
        }

    private fun stepper(value: TextView, minus: () -> Unit, plus: () -> Unit) =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The value keeps a fixed 72 dp width, and the two buttons split the rest of the row.
            addView(big("−", panel, go, 64) { minus() }, LinearLayout.LayoutParams(0, dp(64), 1f))
            addView(value, LinearLayout.LayoutParams(dp(72), WRAP_CONTENT))
            addView(big("+", panel, go, 64) { plus() }, LinearLayout.LayoutParams(0, dp(64), 1f))
        }

    private fun toggle(words: String, on: Boolean, changed: (Boolean) -> Unit) =
        Switch(this).apply {
            text = words
            textSize = 17f
            // Qualified because inside apply, `text` would refer to the Switch's own text
            // property.
            setTextColor(this@MainActivity.text)
            isChecked = on
            minHeight = dp(60)
            // Added after isChecked is set, so only later changes reach the callback.
            setOnCheckedChangeListener { _, now -> changed(now) }
        }
}
