/*
 * Builds the GitHub releases API URL (20 per page) and the web page URL from owner and repo.
 */
package com.calrelix.dragonburst.drivers

data class DriverSource(val owner: String, val repo: String, val label: String) {
    val apiUrl: String get() = "https://api.github.com/repos/$owner/$repo/releases?per_page=20"
    val pageUrl: String get() = "https://github.com/$owner/$repo/releases"
}
