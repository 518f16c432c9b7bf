/*
 * Six tabs in declaration order, each with a label; BROWSE's label reads Categories.
 */
package nz.ixveno.kicktv

enum class Tab(val label: String) {
    LIVE("Live"),
    BROWSE("Categories"),
    FAVOURITES("Favourites"),
    HISTORY("History"),
    SEARCH("Search"),
    SETTINGS("Settings"),
}
