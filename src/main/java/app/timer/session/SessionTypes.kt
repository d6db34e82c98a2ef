package app.timer.session

abstract class SessionTypes {
  companion object {
    /**
     * Map a session type to its integer value, unknown types count as work
     * @param type: String
     * @return Int
     */
    @JvmStatic
    fun parseType(type: String): Int {
      if (type == "work") return 1
      // Anything other than "rest" counts as work, so unknown input yields 1.
      return if (type == "rest") 2 else 1
    }
  }
}
