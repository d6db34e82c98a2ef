package app.session

object NumberFormatter {
    /**
     * 3.0 gives "3" and 2.5 gives "2.5"; a null num throws.
     */
    fun formatNumber(num: Double?): String {
        val wholeNumber = num!!.toInt().toDouble()

        // If the number is a whole number, remove decimal places
        if (wholeNumber == num) {
            return wholeNumber.toInt().toString()
        }

        // Otherwise, return the number as is
        return num.toString()
    }
}
