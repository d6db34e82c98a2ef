/*
 * Runs the app under Robolectric and drives it from a line-based script. The constructor prepares
 * WorkManager, the battery broadcast, storage, media, the bind target and the main activity.
 * runScript hands each command line to run, which dispatches it and then calls step(0). Time
 * passes only through step: it runs the main looper in small slices that follow the wall clock,
 * then starts queued services, fires due alarms, releases due work and reports what changed on
 * screen. shownNotifications, shownWidgets and shownOverlays hold the last reported text, so only
 * changes are printed, and out serializes lines from the main thread and the modules' thread.
 */
package host

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.session.AsyncStorageAccessor
import app.timer.migration.SchemaMigrator
import app.timer.session.DatabaseManager
import co.jalnolia.focusmeter.BgService
import co.jalnolia.focusmeter.MainActivity
import co.jalnolia.focusmeter.MainApplication
import co.jalnolia.focusmeter.R
import co.jalnolia.focusmeter.widget.MainWidgetProviderTimer
import co.jalnolia.focusmeter.widget.WidgetConfigActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.time.Duration
import java.util.Date

/**
 * The host part of the start: it starts the app under Robolectric and plays the JS side and what
 * Android does that Robolectric leaves to its caller (binding and starting services, firing due
 * alarms and work), and reports what the app shows: promises, events to JS, headless tasks,
 * notifications, widgets and started activities.
 */
class AppHost(print: (String) -> Unit = ::println) {
    /** Reports come from the main thread and from React Native's modules' thread. */
    private val out: (String) -> Unit = { line -> synchronized(print) { print(line) } }
    /**
     * The application Robolectric created for this run; the cast requires it to be
     * MainApplication.
     */
    val app = RuntimeEnvironment.getApplication() as MainApplication
    private val react = app.reactNativeHost.reactInstanceManager
    /**
     * Controllers of running services, keyed by class name. Both service() and startServices look
     * them up by that name.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Notification id to the description last printed, so report prints only what differs.
     */
    private val shownNotifications = HashMap<Int, String>()
    private val shownWidgets = HashMap<Int, String>()
    /**
     * Raised before each startCommand, so the starts get ids 1, 2, 3 and so on.
     */
    private var startId = 0
    private val mainActivity: ActivityController<MainActivity>
    val activity: MainActivity
        get() = mainActivity.get()
    /**
     * Activities the host itself launched (widget configuration); report removes each one once it
     * is finishing and prints its result.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    /**
     * Overlay windows keyed by the identity hash of their view, holding the text last printed for
     * each.
     */
    private val shownOverlays = HashMap<Int, String>()
    /**
     * Wall-clock milliseconds of the last looper run; runLooper advances the looper's clock by the
     * gap since then.
     */
    private var lastRun = 0L
    /**
     * call posts module methods to this thread; it is started here and kept for the whole run.
     */
    private val moduleThread = Handler(HandlerThread("mqt_native_modules").apply { start() }.looper)

    /** The running instance of a service, by its class. */
    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type.name]?.get())

    init {
        // The set lives in a companion object and so outlives one host; clearing it keeps binds
        // from an earlier host from being taken for this one's.
        BindingContext.boundIntents.clear()
        // As on a device, an exception that nothing catches on the main thread ends the app.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // With a synchronous executor, work runs on the calling thread as soon as runDueWork marks
        // its delay as met.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // The phone's battery, which Android keeps as a sticky broadcast.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
        )
        // The phone's storage is mounted, and its media player plays the sounds it is given.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Every sound the app gives the media player reports a length of 1000 ms and is ready at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The phone's media library holds one notification sound.
        File(app.filesDir.parentFile, "phone-media").apply { mkdirs() }.resolve("Chime.wav")
            .writeBytes(app.resources.openRawResource(R.raw.default_ringtone).readBytes())
        Robolectric.setupContentProvider(PhoneMediaProvider::class.java, "phone.media")
        // A bind to BgService is answered with this plain Binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BgService::class.java), Binder())
        react.currentReactContext.jsEventListener = { event, data -> out("event to JS: $event ${json(data)}") }
        react.headlessTaskListener = { task -> out("headless JS task: ${task.taskKey} ${json(task.data)}") }
        // setup() creates, starts and resumes the activity. It comes after the listeners are set,
        // so events sent during startup are printed.
        mainActivity = Robolectric.buildActivity(MainActivity::class.java).setup()
        out("started: ${react.nativeModules.keys.sorted().joinToString()}")
        // Set after setup, so the first runLooper advances the clock only by the time since this
        // point.
        lastRun = System.currentTimeMillis()
    }

    /**
     * Blank lines and lines starting with # are skipped; every other line is echoed with "> "
     * before it runs.
     */
    fun runScript(lines: List<String>) = lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
        out("> $it")
        run(it)
    }

    fun run(line: String) {
        // Appending "" gives a command with no argument an empty rest: "widget" splits to
        // ["widget"], then becomes ["widget", ""].
        val (command, rest) = (line.split(Regex("\\s+"), 2) + "").let { it[0] to it[1] }
        when (command) {
            "call" -> call(rest)
            "storage" -> rest.split(Regex("\\s+"), 2).let { runBlocking { AsyncStorageAccessor.obtain(app).setItem(it[0], it[1]) } }
            "schema" -> SchemaMigrator().apply { setDatabase(DatabaseManager.getDatabase(app)) }.migrate(0, 3)
            "sql" -> DatabaseManager.getDatabase(app).execSQL(rest)
            "service" -> app.startService(intent(rest))
            "broadcast" -> app.sendBroadcast(intent(rest))
            "tap" -> tap(rest.split(" "))
            "result" -> result(rest.split(Regex("\\s+")))
            "widget" -> addWidget()
            "home" -> background(true)
            "open" -> background(false)
            "kill" -> endProcess()
            "wait" -> (System.currentTimeMillis() + (rest.toDouble() * 1000).toLong()).let { end ->
                while (System.currentTimeMillis() < end) step()
            }
            else -> error("unknown command: $command")
        }
        // With 0 the looper does not wait for time to pass; only the three rounds of services,
        // alarms and work run, so a command's effects show at once.
        step(0)
    }

    private fun call(rest: String) {
        // The argument text is a JSON array and may hold spaces, e.g. `call Timer start [60, {"a":
        // 1}]` gives module Timer, method start and args [60, {"a":1}].
        val (moduleName, methodName, argsText) = (rest.split(Regex("\\s+"), 3) + "").take(3)
        val module = react.nativeModules[moduleName] ?: error("no module $moduleName")
        val args = JSONArray(argsText.ifBlank { "[]" })
        // A trailing Promise is not counted against the script's arguments, so `(int, Promise)`
        // matches one argument. When nothing matches, first() throws.
        val method = module.javaClass.methods.first {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) &&
                it.parameterCount - (if (it.parameterTypes.lastOrNull() == Promise::class.java) 1 else 0) == args.length()
        }
        // A Promise parameter gets a HostPromise that prints under "Module.method"; every other
        // parameter is converted from the matching JSON element.
        val values = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) HostPromise("$moduleName.$methodName") else convert(args.opt(i), type)
        }
        // React Native calls module methods on its modules' looper thread while the main looper runs on.
        val call = FutureTask { method.invoke(module, *values.toTypedArray()) }
        moduleThread.post(call)
        // The main looper keeps running in 5 ms slices while the module thread works, so whatever
        // the method posts to the main thread runs in the meantime.
        runLooperUntil { call.isDone }
        try {
            call.get()
        } catch (e: ExecutionException) {
            // Reflection wraps the method's exception; unwrapping it lets the script see the
            // method's own exception, which HostRun prints as a crash.
            throw (e.cause as? InvocationTargetException)?.targetException ?: e.cause!!
        }
    }

    /**
     * JSON null becomes null, and numbers are cut to the parameter type, so 2.7 for an Int gives
     * 2. Strings, booleans and other values pass through unchanged.
     */
    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == ReadableMap::class.java -> JavaOnlyMap().also { map ->
            (value as JSONObject).keys().forEach { k -> putAny(map, k, value.get(k)) }
        }
        // Array elements are pushed as they are, with JSON null turned into null.
        type == ReadableArray::class.java -> JavaOnlyArray().also { array ->
            (value as JSONArray).let { a -> (0 until a.length()).forEach { array.pushAny(a.get(it).takeIf { v -> v != JSONObject.NULL }) } }
        }
        else -> value
    }

    /**
     * Int is tested before Number, so JSON integers stay ints while other numbers become doubles.
     * Nested objects convert recursively, and anything else becomes null: {"n":3,"x":1.5,"l":[1]}
     * gives n=3, x=1.5, l=null.
     */
    private fun putAny(map: JavaOnlyMap, key: String, value: Any?) = when (value) {
        is Boolean -> map.putBoolean(key, value)
        is Int -> map.putInt(key, value)
        is Number -> map.putDouble(key, value.toDouble())
        is String -> map.putString(key, value)
        is JSONObject -> map.putMap(key, convert(value, ReadableMap::class.java) as ReadableMap)
        else -> map.putNull(key)
    }

    private fun intent(rest: String): Intent {
        val parts = rest.split(Regex("\\s+"))
        val target = parts[0]
        // A target such as android.intent.action.BOOT_COMPLETED is used as an action; any other
        // target is taken as a class name.
        val intent = if (target.startsWith("android.")) {
            Intent(target)
        } else {
            // A bare name such as BgService is prefixed with the app's package; a dotted name is
            // used as written.
            Intent().setClassName(app, if (target.contains('.')) target else "co.jalnolia.focusmeter.$target")
        }
        // Each remaining word is key=value. Integer text becomes an Int, true/false a Boolean, and
        // anything else a String: "n=5 on=true t=1.5" gives 5, true and "1.5".
        for (extra in parts.drop(1)) {
            val (key, value) = extra.split("=", limit = 2)
            when {
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        return intent
    }

    /** Places the app's widget on the home screen; the launcher then opens its configuration. */
    private fun addWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget gets the timer layout. putWidgetInfo then records the provider and configure
        // components for the app to read back.
        val id = widgets.createWidget(MainWidgetProviderTimer::class.java, R.layout.widget_timer)
        widgets.putWidgetInfo(id, AppWidgetProviderInfo().apply {
            provider = ComponentName(app, MainWidgetProviderTimer::class.java)
            configure = ComponentName(app, WidgetConfigActivity::class.java)
        })
        out("widget $id added")
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetConfigActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // As a launcher does, the configure activity is started with the new widget id; activities
        // keeps it so report can tell when it finishes.
        activities.add(Robolectric.buildActivity(WidgetConfigActivity::class.java, configure).setup())
    }

    /** The user leaves the app for the home screen, or comes back to it. */
    private fun background(home: Boolean) {
        // The controller needs this lifecycle order: pause before stop when leaving, restart
        // before resume when coming back.
        if (home) mainActivity.pause().stop() else mainActivity.restart().resume()
    }

    /**
     * Android ends the app's process: its running services stop without onDestroy and what its main
     * thread had queued is gone; storage, the database, alarms and queued work stay.
     */
    private fun endProcess() {
        // The controllers are dropped without being destroyed, so no "service stopped" line
        // appears for them.
        services.clear()
        // Resetting the queue throws away every message still pending on the main looper.
        Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset()
        out("process ended")
    }

    /** Answers the activity that the app started for a result, as the system screen or picker does. */
    private fun result(args: List<String>) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no activity waits for a result")
        val data = args.getOrNull(1)?.let { Uri.parse(it) }?.let { Intent().setData(it).putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, it) }
        // Allowing the app to draw over other apps in the system's screen grants it.
        if (started.intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION) ShadowSettings.setCanDrawOverlays(args[0] == "OK")
        shadowOf(activity).receiveResult(started.intent, if (args[0] == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    /**
     * Taps a notification's button (by its text or description), or with "content" the notification
     * itself; `tap widget <id> <button>` taps a widget's button.
     */
    private fun tap(args: List<String>) {
        if (args[0] == "widget") {
            val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(args[1].toInt())
            // `.let { }` turns the click's Boolean into Unit, matching the function's return type.
            return (find(view, args.drop(2).joinToString(" ")) ?: error("no button on widget ${args[1]}")).performClick().let { }
        }
        val manager = app.getSystemService(NotificationManager::class.java)
        // first() throws when no active notification has the given id.
        val notification = manager.activeNotifications.first { it.id == args[0].toInt() }.notification
        val label = args.drop(1).joinToString(" ")
        // The lookup goes in order: "content" sends the content intent, a matching action title
        // sends that action, and otherwise the custom view (content view first, then big) is
        // inflated and searched by text.
        if (label == "content") return notification.contentIntent.send()
        notification.actions?.firstOrNull { it.title == label }?.let { return it.actionIntent.send() }
        val view = (notification.contentView ?: notification.bigContentView).apply(app, FrameLayout(app))
        (find(view, label) ?: error("no button $label on notification ${args[0]}")).performClick()
    }

    /**
     * Searches depth first in child order and skips invisible subtrees; a view matches by its
     * TextView text or its content description.
     */
    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        (view is TextView && view.text.toString() == text) || view.contentDescription == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Lets [millis] pass: the main looper runs every few milliseconds, its clock moved on as far as
     * the wall clock has, and what the app shows is reported; due services, alarms and work run.
     */
    fun step(millis: Long = 100) {
        val end = System.currentTimeMillis() + millis
        // The looper runs until the wall clock has moved on by millis.
        runLooperUntil { System.currentTimeMillis() >= end }
        // Three rounds let a chain settle within one step: a started service may set an alarm, and
        // the alarm's receiver may start a service or enqueue work.
        repeat(3) {
            startServices()
            fireAlarms()
            runDueWork()
            Thread.sleep(5)
            runLooper()
        }
    }

    /** Runs the main looper every few milliseconds until [done] holds. */
    private fun runLooperUntil(done: () -> Boolean) {
        while (!done()) {
            Thread.sleep(5)
            runLooper()
        }
    }

    private fun runLooper() {
        val now = System.currentTimeMillis()
        // The paused looper's clock moves on by the wall time since the last run, and every
        // message due by then runs; e.g. after a 5 ms sleep it idles for about 5 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastRun))
        lastRun = now
        report()
    }

    private fun startServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            // nextStartedService removes each intent as it returns it, so the loop ends once the
            // queue is empty.
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            // The first intent for a class creates the service; later intents reuse the same
            // instance until it is removed.
            val controller = services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            // A bind only creates the service; each started intent reaches onStartCommand once.
            if (!BindingContext.boundIntents.remove(intent)) controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            // A stop is reported only for a service this host started.
            services.remove(intent.component!!.className)?.destroy()?.also { out("service stopped: ${intent.component!!.shortClassName.removePrefix(".")}") }
        }
        // Services that called stopSelf are destroyed, reported and removed from the map.
        services.entries.removeAll { (name, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) { controller.destroy(); out("service stopped: ${name.substringAfterLast('.')}") } }
        }
    }

    private fun fireAlarms() {
        val manager = app.getSystemService(AlarmManager::class.java)
        // Due alarms are those whose trigger time is at or before the current wall time.
        for (alarm in shadowOf(manager).scheduledAlarms.filter { it.triggerAtTime <= Date().time }) {
            // Cancelling before sending makes a one-shot alarm fire once, and leaves any alarm the
            // receiver sets again with the same operation in place.
            manager.cancel(alarm.operation!!)
            out("alarm fired")
            alarm.operation!!.send()
        }
    }

    private fun runDueWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val now = Date().time
        // Enqueued work whose next schedule time has passed gets its initial delay marked as met;
        // with the synchronous executor it runs right here.
        WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .filter { it.nextScheduleTimeMillis <= now }
            .forEach { driver.setInitialDelayMet(it.id) }
    }

    private fun report() {
        val manager = app.getSystemService(NotificationManager::class.java)
        reportChanges(shownNotifications, manager.activeNotifications.associate { it.id to describe(it.notification) },
            { id, text -> "notification $id: $text" }, { id -> "notification $id cancelled" })
        val widgets = AppWidgetManager.getInstance(app)
        for (id in widgets.getAppWidgetIds(ComponentName(app, MainWidgetProviderTimer::class.java))) {
            val text = shadowOf(widgets).getViewFor(id)?.let { texts(it) } ?: continue
            // put returns the previous text, so a widget prints on its first report and whenever
            // its text changes. A widget with no view is skipped.
            if (shownWidgets.put(id, text) != text) out("widget $id: $text")
        }
        // filter copies the list, so the loop can remove controllers from activities while it
        // runs.
        for (controller in activities.filter { it.get().isFinishing }) {
            activities.remove(controller)
            val result = shadowOf(controller.get()).resultCode
            // Every result code other than RESULT_OK is printed as RESULT_CANCELED.
            out("activity ${controller.get().javaClass.simpleName} finished: ${if (result == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}")
        }
        // Only windows of the application-overlay type count as the floating timer.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        reportChanges(shownOverlays, windows.associate { System.identityHashCode(it) to texts(it) },
            { _, text -> "floating timer: $text" }, { "floating timer closed" })
        while (true) {
            // Each activity the app started is printed once by short class name or action, plus
            // its data.
            val started = shadowOf(app).nextStartedActivity ?: break
            out("activity started: ${started.component?.shortClassName ?: started.action} ${started.dataString ?: ""}")
        }
    }

    /** Prints what changed against what was shown last, and what is gone; then remembers [now]. */
    private fun reportChanges(shown: MutableMap<Int, String>, now: Map<Int, String>, changed: (Int, String) -> String, gone: (Int) -> String) {
        // E.g. shown {1:"a", 3:"x"} and now {1:"b", 2:"c"} prints changes for 1 and 2 and that 3
        // is gone.
        for ((id, text) in now) if (shown[id] != text) out(changed(id, text))
        for (id in shown.keys - now.keys) out(gone(id))
        shown.clear()
        shown.putAll(now)
    }

    /**
     * The title and text extras are joined with " | "; with neither, the custom view's texts are
     * used. Action titles follow in brackets, e.g. "Focus | 24:59 [Pause, Stop]".
     */
    private fun describe(notification: android.app.Notification): String {
        val extras = notification.extras
        val view = notification.contentView ?: notification.bigContentView
        val content = listOfNotNull(extras.getCharSequence("android.title"), extras.getCharSequence("android.text")).joinToString(" | ")
            .ifEmpty { view?.let { texts(it) } ?: "" }
        val actions = notification.actions?.joinToString { it.title } ?: ""
        return "$content [$actions]"
    }

    /**
     * The RemoteViews are inflated into a throwaway FrameLayout so their texts can be read.
     */
    private fun texts(views: RemoteViews): String = texts(views.apply(app, FrameLayout(app)))

    /**
     * Collects the texts of visible TextViews depth first, drops blank ones and joins the rest
     * with " | "; an invisible subtree gives "".
     */
    private fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString()
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }

    /**
     * Prints each resolve or reject it receives under the "Module.method" name it was made with.
     */
    private inner class HostPromise(private val name: String) : Promise {
        override fun resolve(value: Any?) = out("promise $name resolved: ${json(value)}")
        override fun reject(code: String, message: String?) = out("promise $name rejected: $code $message")
        /**
         * This overload has no message, so the throwable's message is printed in its place.
         */
        override fun reject(code: String, throwable: Throwable?) = out("promise $name rejected: $code ${throwable?.message}")
        override fun reject(code: String, message: String?, throwable: Throwable?) = out("promise $name rejected: $code $message")
    }

    companion object {
        /**
         * Maps and arrays print as JSON; every other value prints through toString, and null
         * prints as "null".
         */
        fun json(value: Any?): String = when (value) {
            is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
            is ReadableArray -> JSONArray(value.toArrayList()).toString()
            else -> value.toString()
        }
    }
}
