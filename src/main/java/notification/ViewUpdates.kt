/*
 * Collects pending changes to a RemoteViews layout, keyed by view id, so they can be computed
 * separately from applying them. A later put for the same id overwrites the earlier one, and color
 * stays null unless an accent color should be set.
 */
package notification

class ViewUpdates {
    val visibilities = HashMap<Int, Int>()
    val texts = HashMap<Int, String?>()
    val textColors = HashMap<Int, String>()
    val clickActions = HashMap<Int, String>()
    var color: Int? = null

    fun putVisibility(viewId: Int, visibility: Int) {
        visibilities[viewId] = visibility
    }

    fun putText(viewId: Int, text: String?) {
        texts[viewId] = text
    }

    fun putTextColor(viewId: Int, color: String) {
        textColors[viewId] = color
    }

    fun putClickAction(viewId: Int, actionString: String) {
        clickActions[viewId] = actionString
    }
}
