package app.session

/**
 * Selects a stored timepoint entry: its value, the id it was stored under, and whether it belongs to
 * the persistent reminders.
 */
class TimerCondition(val value: Double?, val id: Int, val isPersistent: Boolean = false)
