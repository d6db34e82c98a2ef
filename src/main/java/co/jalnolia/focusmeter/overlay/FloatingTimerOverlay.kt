/*
 * Keeps a single draggable floating timer window above other apps, held as process-wide state in
 * this object. createOverlay must run first: it inflates the view, places it at the stored
 * position and fades it in. showFlow and refreshOverlay then render timer state into it and do
 * nothing while no view exists. The main button sends its action to BgService, a tap opens
 * MainActivity, and a drag moves the window and saves where it stops. dismiss renders once more,
 * fades the view out and clears all shared fields when the fade ends; showFlow is ignored while
 * that runs.
 */
package co.jalnolia.focusmeter.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import app.session.ActiveFlowData
import app.session.TimerSettings as NotificationData
import app.session.TimerSession
import co.jalnolia.focusmeter.BgService
import co.jalnolia.focusmeter.LoggerFactory
import co.jalnolia.focusmeter.MainActivity
import co.jalnolia.focusmeter.R
import kotlin.math.abs
import org.slf4j.Logger
import timer.TimerStateMapper
import co.jalnolia.focusmeter.widget.WidgetThemeStyles
import co.jalnolia.focusmeter.widget.WidgetThemeStyles.Theme as ThemeStyle

object FloatingTimerOverlay {

    private val logger: Logger = LoggerFactory.createLogger("FloatingTimerOverlay")

    /**
     * Set together in createOverlay and cleared together when a dismissal ends. The methods that
     * use them return early if any of them is null.
     */
    private var windowManager: WindowManager? = null
    private var overlayView: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var appContext: Context? = null

    /**
     * Window position and raw screen point at ACTION_DOWN. Each move is measured from these, not
     * from the previous event.
     */
    private var touchStartX = 0
    private var touchStartY = 0
    private var touchRawX = 0f
    private var touchRawY = 0f
    private var dragging = false
    /**
     * Pixels of movement on either axis before a touch counts as a drag. For example, a move of
     * 10px stays a tap and 11px starts a drag.
     */
    private const val DRAG_THRESHOLD = 10
    /**
     * True from dismiss until its fade ends. It blocks a second dismiss and any showFlow during
     * the fade.
     */
    private var dismissing = false

    /**
     * Last data given to showFlow, kept so dismiss can render it once more.
     */
    private var sessionJson: String? = null
    private var userSettings: NotificationData? = null
    private var activeFlowData: ActiveFlowData = ActiveFlowData(null, false, false)

    private var overlayStyle: ThemeStyle = ThemeStyle.LIGHT

    fun dismiss() {
        if (dismissing || overlayView == null) return
        dismissing = true
        // A null context re-renders the stored state without rebinding the main button.
        refreshOverlay(null, sessionJson, userSettings, activeFlowData)
        val view = overlayView ?: return
        val wm = windowManager!!
        ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).apply {
            duration = 200
            addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        try {
                            // Removes the view only if it is still the one this fade belongs to.
                            if (view === overlayView) {
                                wm.removeView(view)
                            }
                        } catch (e: Exception) {
                            logger.error("Failed to remove overlay view", e)
                        } finally {
                            // Runs even if removal throws, so isShowing turns false and
                            // createOverlay can build a new view.
                            overlayView = null
                            windowManager = null
                            layoutParams = null
                            dismissing = false
                            sessionJson = null
                            userSettings = null
                            activeFlowData = ActiveFlowData(null, false, false)
                        }
                    }
                },
            )
            start()
        }
    }

    fun isShowing(): Boolean = overlayView != null

    fun showFlow(
        context: Context,
        sessionJson: String?,
        userSettings: NotificationData?,
        activeFlowData: ActiveFlowData,
    ) {
        if (dismissing) return
        this.sessionJson = sessionJson
        this.userSettings = userSettings
        this.activeFlowData = activeFlowData
        refreshOverlay(context, sessionJson, userSettings, activeFlowData)
    }

    fun refreshOverlay(
        context: Context?,
        sessionJson: String?,
        userSettings: NotificationData?,
        activeFlowData: ActiveFlowData,
    ) {
        // All three exist only between createOverlay and the end of a dismissal, so calls outside
        // that span do nothing.
        val view = overlayView ?: return
        val params = layoutParams ?: return
        val wm = windowManager ?: return

        // A missing or unparsable session becomes null and is rendered as whatever
        // TimerStateMapper builds for no session.
        val session = if (sessionJson != null) {
            try {
                TimerSession.parse(sessionJson)
            } catch (e: Exception) {
                logger.error("Failed to parse session JSON", e)
                null
            }
        } else null

        val countdownText = view.findViewById<TextView>(R.id.countdownText)
        val sessionTypeText = view.findViewById<TextView>(R.id.sessionTypeText)
        val tagText = view.findViewById<TextView>(R.id.tagText)
        val mainButton = view.findViewById<ImageButton>(R.id.mainButton)

        // Tags without an extra value are dropped; for example, extras "Work", null and "Deep"
        // give two names.
        val tagNames = session?.activeSessionTags?.mapNotNull { it.extra } ?: emptyList()
        val state = TimerStateMapper.buildState(
            session,
            userSettings,
            activeFlowData.hasNextTimer,
            activeFlowData.hasDefaultFlows,
            activeFlowData.currentTimer,
            tagNames,
        )

        countdownText.text = state.countdownText
        countdownText.setTextColor(state.countdownColor)
        sessionTypeText.text = state.sessionTypeText
        // The tag row collapses entirely when the state carries no tag text.
        state.tagText?.let {
            tagText.text = it
            tagText.visibility = View.VISIBLE
        } ?: run {
            tagText.visibility = View.GONE
        }
        mainButton.setImageResource(state.mainButtonDrawable)
        // Rebinding here makes the button send the action that matches the current state.
        context?.let { ctx -> bindButton(ctx, mainButton, state.mainButtonAction) }

        // Reapplied on each refresh so the theme background and secondary text colors stay set.
        // The countdown color comes from the state instead.
        applyStyle(overlayStyle)
        try {
            wm.updateViewLayout(view, params)
        } catch (e: Exception) {
            logger.error("Failed to update overlay view layout", e)
        }
    }

    private fun bindButton(context: Context, button: ImageButton, action: String?) {
        button.setOnClickListener { view ->
            onButtonClick(context, action, view)
        }
    }

    private fun onButtonClick(context: Context, action: String?, view: View) {
        sendAction(context, action)
    }

    /**
     * Before any state arrives, the main button starts a timer.
     */
    private fun bindStartButton(context: Context) {
        val view = overlayView ?: return
        val button = view.findViewById<ImageButton>(R.id.mainButton)
        bindButton(context, button, "ACTION_START_TIMER")
    }

    private fun sendAction(context: Context, action: String?) {
        // Every button action reaches BgService with TYPE set to notification-action and
        // ACTION_TYPE set to the action, which may be null.
        val intent = Intent(context, BgService::class.java)
        intent.putExtra("TYPE", "notification-action")
        intent.putExtra("ACTION_TYPE", action)
        // On API 26 and above startForegroundService is used, which the platform requires for
        // starting a service while the app may be in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun bindListeners(context: Context) {
        val view = overlayView ?: return
        val params = layoutParams ?: return
        val wm = windowManager ?: return
        val appCtx = appContext ?: return

        val countdownText = view.findViewById<TextView>(R.id.countdownText)

        // Touches on the whole overlay go through handleTouch, which tells taps from drags.
        view.setOnTouchListener { v, event ->
            handleTouch(params, wm, view, appCtx, context, v, event)
        }
        countdownText.setOnClickListener { v ->
            openMainActivity(context, v)
        }
    }

    /**
     * Drives dragging from raw screen coordinates, which stay fixed while the window moves under
     * the finger.
     */
    private fun handleTouch(
        params: WindowManager.LayoutParams,
        wm: WindowManager,
        view: View,
        appCtx: Context,
        context: Context,
        v: View,
        event: MotionEvent,
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = params.x
                touchStartY = params.y
                touchRawX = event.rawX
                touchRawY = event.rawY
                dragging = false
                return false
            }

            MotionEvent.ACTION_MOVE -> {
                // Offset from the down point. For example, with raw x 500 and window x 100 at the
                // start, moving to raw 540 gives dx 40, and once dragging the window goes to x
                // 140.
                val dx = (event.rawX - touchRawX).toInt()
                val dy = (event.rawY - touchRawY).toInt()

                // Once the threshold is crossed, dragging stays on until the finger lifts, even if
                // the finger moves back near the start.
                if (!dragging && (abs(dx) > DRAG_THRESHOLD || abs(dy) > DRAG_THRESHOLD)) {
                    dragging = true
                }

                if (dragging) {
                    params.x = touchStartX + dx
                    params.y = touchStartY + dy
                    try {
                        wm.updateViewLayout(view, params)
                    } catch (e: Exception) {
                        logger.error("Failed to update layout during drag", e)
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    // Only a finished drag is saved, so taps never change the stored position.
                    OverlayPositionStore.savePosition(appCtx, params.x, params.y)
                } else {
                    openMainActivity(context, v)
                }
                dragging = false
                return true
            }
        }
        return false
    }

    private fun openMainActivity(context: Context, v: View) {
        // NEW_TASK is needed because the context here is the application context, not an activity.
        // CLEAR_TOP and SINGLE_TOP reuse a running MainActivity instead of stacking a new one.
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        context.startActivity(intent)
    }

    private fun applyStyle(style: ThemeStyle) {
        val view = overlayView ?: return
        // The opaque background of the theme, whatever the session type.
        val bgRes = WidgetThemeStyles.getBackgroundDrawable(style, false)
        view.findViewById<View>(R.id.container)
            ?.setBackgroundResource(bgRes)

        val textColor = WidgetThemeStyles.getThemeColors(style).textColor
        view.findViewById<TextView>(R.id.sessionTypeText)?.setTextColor(textColor)
        view.findViewById<TextView>(R.id.tagText)?.setTextColor(textColor)
    }

    @Suppress("NewApi")
    fun createOverlay(context: Context, style: ThemeStyle) {
        // TYPE_APPLICATION_OVERLAY needs API 26, so older devices get no overlay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Only one overlay exists at a time. A call while one is shown, or still fading out, does
        // nothing.
        if (overlayView != null) return

        // Clears data from an earlier session so a new overlay never re-renders stale state.
        sessionJson = null
        userSettings = null
        activeFlowData = ActiveFlowData(null, false, false)
        overlayStyle = style

        val appCtx = context.applicationContext
        appContext = appCtx
        if (appCtx == null) return

        // On API 31+, create a window context on the default display.
        val displayContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val displayManager = appCtx.getSystemService(DisplayManager::class.java)
            val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            appCtx.createWindowContext(display, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
        } else {
            context
        }

        windowManager = displayContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        overlayView = LayoutInflater.from(displayContext).inflate(R.layout.floating_timer, null)

        val savedX = OverlayPositionStore.getPositionX(appCtx)
        val savedY = OverlayPositionStore.getPositionY(appCtx)

        // 136dp converted to pixels; for example, 272px at density 2.0.
        val widthPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            136f,
            appCtx.resources.displayMetrics,
        ).toInt()

        // FLAG_NOT_FOCUSABLE leaves key input and focus with the app underneath.
        val lp = WindowManager.LayoutParams(
            widthPx,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // Top-start gravity makes x and y offsets from the top-left corner, the same frame
            // that the drag code saves.
            gravity = Gravity.TOP or Gravity.START
            x = savedX
            y = savedY

            // Stops the system from animating each position change, so the window tracks the
            // finger during drags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                setCanPlayMoveAnimation(false)
            }
        }
        layoutParams = lp

        bindListeners(appCtx)
        bindStartButton(appCtx)
        applyStyle(style)

        val view = overlayView ?: return
        val wm = windowManager ?: return
        val params = layoutParams ?: return

        // Starts invisible and fades in over 200ms, mirroring the fade-out in dismiss.
        view.alpha = 0f
        dismissing = false
        try {
            wm.addView(view, params)
            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).apply {
                duration = 200
                start()
            }
        } catch (e: Exception) {
            logger.error("Failed to add overlay view", e)
            // Clearing these makes isShowing false so a later createOverlay can try again.
            overlayView = null
            windowManager = null
        }
    }
}
