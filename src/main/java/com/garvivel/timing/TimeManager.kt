/*
 * Keeps a reference-counted map of named QuotaTimer sessions and drives them through resume,
 * pause, acquire and release. When a session is resumed, or first acquired while running, the
 * TimeRules give its status and action list. Those actions then run one after another on a single
 * daemon thread, through the coroutine scope this class implements. Usage taken from each timer
 * goes to the optional UsageReporter on pause, on release and from a repeating check job that
 * resume starts when a check interval is set. The lifecycle methods are synchronized on the
 * instance.
 */
package com.garvivel.timing

import com.google.common.base.Optional
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.garvivel.cache.LoggerWrapper
import com.garvivel.cache.launchRepeating
import com.garvivel.quota.schedule.AccessMode
import com.garvivel.quota.schedule.AccessStatus
import com.garvivel.quota.schedule.QuotaTimer
import com.garvivel.quota.schedule.TimeConfig
import com.garvivel.quota.schedule.TimedAction
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

/**
 * Tracks named sessions, schedules the actions computed by the [TimeRules]
 * and reports the usage of each session to the [UsageReporter].
 */
open class TimeManager <T : TimeConfig> (private val clock : Clock?, private val rules: TimeRules<T>, private val reporter : UsageReporter<T>?) : CoroutineScope {
    companion object {
        internal val log = LoggerWrapper.getLoggerFor("com.garvivel", "TimeManager")
    }

    /**
     * Set by resume and cleared by pause. While it is false, acquire stores sessions but does not
     * schedule them.
     */
    private var running: Boolean = false

    val isRunning: Boolean
        get() = running

    /**
     * Dispatcher on one daemon thread named timemgr-N; shutdown closes it.
     */
    private val dispatcher : ExecutorCoroutineDispatcher

    /**
     * Built lazily on first use of the scope, with a SupervisorJob so that one failing child job
     * does not cancel the others.
     */
    private val scopeContext : Lazy<CoroutineContext>


    override val coroutineContext: CoroutineContext
        get() = scopeContext.value


    init {
        val threadFactory = ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("timemgr-%d").build()

        val executor = Executors.newSingleThreadExecutor(threadFactory)
        dispatcher = executor.asCoroutineDispatcher()

        scopeContext = lazy { SupervisorJob() + dispatcher }
    }

    /**
     * Keyed by the Locale.US lower-cased name, so lookups ignore case.
     */
    private val sessions: MutableMap<String, QuotaTimer<T>> = ConcurrentHashMap()

    /**
     * Zero means no periodic usage check; setCheckInterval sets it before resume.
     */
    private var checkIntervalMillis: Long = 0

    /**
     * Repeating check job; pause cancels it and sets it back to null, so the next resume can start
     * a new one.
     */
    private var tickJob : Job? = null

    protected fun findSession(sessionName: String): QuotaTimer<T>? {
        // Locale.US keeps lower-casing independent of the default locale, so keys match the ones
        // written by startSession and acquire.
        val lowerCased = sessionName.lowercase(Locale.US)
        return sessions[lowerCased]
    }

    /**
     * Cancels the scope and all its jobs, then closes the executor. After this the scope is
     * inactive and resume only logs a warning.
     */
    @Synchronized fun shutdown() {
        this.cancel()
        this.dispatcher.close()
    }

    @Synchronized fun resume() {
        if (!this.isActive) {
            log.warn("Trying to resume shutdown TimeManager")
            return
        }
        // The check job is started only once per resume cycle, and only when both an interval and
        // a reporter exist; it repeats checkAllSessions at that interval.
        if (tickJob == null && checkIntervalMillis > 0 && reporter != null) {
            val hourMillis = TimeUnit.HOURS.toMillis(1)
            if (checkIntervalMillis < hourMillis) {
                val offsetMillis = hourMillis % checkIntervalMillis
            }
            tickJob = launchRepeating(
                checkIntervalMillis.toDuration(DurationUnit.MILLISECONDS),
                checkIntervalMillis.toDuration(DurationUnit.MILLISECONDS),
                { this.checkAllSessions() })
        }

        val calendar : Calendar = calendarNow()
        // Only sessions with a positive level, meaning currently acquired, are resumed and get a
        // fresh schedule.
        for (session in sessions.values) {
            if (session.level > 0) {
                session.resume(calendar.timeInMillis)
                rescheduleSession(session, calendar)
            }
        }

        running = true
    }

    @Synchronized fun pause() {
        // One timestamp is used for every session, so all reports end at the same instant.
        val now : Long = now()
        for (session in sessions.values) {
            if (session.level > 0) {
                // Pending actions are cancelled before suspending so that no stop or warning fires
                // while paused; usage up to now is then reported.
                session.cancelSchedule()
                session.suspend()
                reportUsage(session, now)
            }
        }
        tickJob?.cancel()
        tickJob = null

        running = false
    }

    /**
     * Overridable to change the zone used when building calendar dates for status checks.
     */
    protected open fun timeZone(): TimeZone {
        return TimeZone.getDefault()
    }

    protected fun calendarNow(): Calendar {
        val calendar = GregorianCalendar(timeZone())
        calendar.timeInMillis = now()
        return calendar
    }

    private fun now(): Long {
        // Falls back to the system clock when no Clock was given.
        return clock?.now() ?: System.currentTimeMillis()
    }

    private fun createSession(sessionName: String, nowMillis: Long, policy: T?): QuotaTimer<T> {
        return QuotaTimer(policy, sessionName, nowMillis)
    }

    @Synchronized fun start(sessionName : String, config : T?): Optional<AccessMode> {
        return startSession(sessionName, config, false)
    }

    /**
     * Returns absent when there is no policy or the session is already acquired. Otherwise it
     * builds a timer at level 0 and checks its status. With 3 seconds or less left, it returns
     * that access mode without storing the timer. Else it stores the timer and returns absent.
     */
    @Synchronized private fun startSession(sessionName : String, policy : T?, isAdd : Boolean): Optional<AccessMode> {
        if (policy == null) return Optional.absent()
        val existing : QuotaTimer<T>? = findSession(sessionName)
        // Kotlin reads this as (existing?.level ?: 0) > 0, so a missing session counts as level 0.
        if (existing?.level ?: 0 > 0) {
            return Optional.absent()
        }

        val calendar : Calendar = calendarNow()
        val session = createSession(sessionName, calendar.timeInMillis, policy)
        // Level 0 marks a stored but unacquired timer. A later acquire raises it to 1 and, while
        // running, starts its schedule.
        session.level = 0

        val warning = computeWarning(session, calendar)

        if (warning != null) {
            if (warning.remainingMillis <= TimeUnit.SECONDS.toMillis(3)) {
                return Optional.of(warning.mode)
            }
        }

        sessions[sessionName.lowercase(Locale.US)] = session

        return Optional.absent()
    }

    private fun computeWarning(existing: QuotaTimer<T>, calendar: Calendar): AccessStatus? {
        val settings = existing.policy
        if (settings != null) {
            // Status depends on the minutes already used at this calendar date; findBlock takes seconds.
            return existing.findBlock(calendar, TimeUnit.MINUTES.toSeconds(rules.usedMinutes(settings, calendar).toLong()).toInt())
        }
        return null
    }

    /**
     * Reference counts sessions. An existing timer only has its level raised, and it is resumed
     * and rescheduled only on the step from 0 to 1 while running. Otherwise a new timer is created
     * with the given policy, stored, announced to the rules and, if running, resumed and
     * scheduled.
     */
    @Synchronized fun acquire(sessionName: String, policy: T?) {
        val session: QuotaTimer<T>?
        val existing : QuotaTimer<T>? = findSession(sessionName)
        if (existing != null) {
            session = existing
            session.level = session.level + 1
            if (session.level == 1 && running) {
                rules.onSessionChanged(sessionName, session)
                val calendar : Calendar = calendarNow()
                session.resume(calendar.timeInMillis)
                rescheduleSession(session, calendar)
            }
            return
        }

        val calendar : Calendar = calendarNow()
        session = createSession(sessionName, calendar.timeInMillis, policy)

        // Stores the new timer into the map.
        sessions[sessionName.lowercase(Locale.US)] = session
        rules.onSessionChanged(sessionName, session)

        if (running) {
            session.resume(calendar.timeInMillis)
            rescheduleSession(session, calendar)
        }
    }

    /**
     * A session acquired more than once just has its level lowered. On the last release, pending
     * actions are cancelled, usage up to now is reported, the rules are told and the timer is
     * removed.
     */
    @Synchronized fun release(sessionName : String) {
        val session : QuotaTimer<T>? = findSession(sessionName)
        if (session == null) {
            log.warn("stopping application not running: {}", sessionName)
            return
        }
        if (session.level > 1) {
            session.level = session.level - 1
            return
        }
        session.cancelSchedule()

        val stopTime = calendarNow()
        reportUsage(session, stopTime.timeInMillis)
        rules.onSessionEnded(sessionName, session.policy)

        sessions.remove(sessionName.lowercase(Locale.US))
    }

    /**
     * Replaces the scheduled actions of the session with the ones computed for the given time.
     */
    protected fun rescheduleSession(session: QuotaTimer<T>, calendar: Calendar) {
        // Old actions are cancelled first so they cannot fire alongside the new list.
        session.cancelSchedule()
        val warning = computeWarning(session, calendar)
        session.setActions(rules.scheduleWarnings(session, warning))
        // Null asks the timer for its first action; each action schedules the following one after
        // it runs.
        advanceTask(session, null)
    }

    private fun advanceTask(session: QuotaTimer<T>, task: TimedAction?) {
        val next = session.nextAction(task)
        if (next != null) {
            scheduleTask(session, next)
        }
    }

    /**
     * Waits the action's remainingMillis, performs it and then chains to the next action, so a
     * session's actions run one after another.
     */
    private fun scheduleTask(session: QuotaTimer<T>, event: TimedAction) {
        val millis = event.remainingMillis
        session.scheduleAfter(this, {
            event.perform()
            advanceTask(session, event)
        }, millis)
    }

    /**
     * Meant to be called while not running; the interval only takes effect when resume starts the
     * check job.
     */
    fun setCheckInterval(interval : Long, timeUnit: TimeUnit) {
        assert(!running)
        checkIntervalMillis = timeUnit.toMillis(interval)

        assert(!(checkIntervalMillis > 0 && checkIntervalMillis <= TimeUnit.MINUTES.toMillis(5)))
    }

    @Synchronized
    private fun checkAllSessions() {
        if (reporter != null) {
            val millis = now()
            for (session in sessions.values) {
                reportUsage(session, millis)
            }
        }
    }

    /**
     * The start time is derived backward from now. For example, 60000 ms used at now 1000000
     * reports a start of 940000. Zero usage is not reported.
     */
    private fun reportUsage(session: QuotaTimer<T>, nowMillis: Long) {
        if (reporter != null) {
            val usage = session.takeUsage(nowMillis)

            if (usage.elapsedMillis > 0) {
                reporter.reportUsage(session.name, nowMillis - usage.elapsedMillis, usage.elapsedMillis, session.policy)
            }
        }
    }
}
