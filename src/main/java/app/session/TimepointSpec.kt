package app.session

/**
 * A timepoint of a timer: a number of seconds, or else a fraction of the timer's length.
 */
class TimepointSpec(var seconds: Int?, var fraction: Double?)
