package com.calrelix.dragonburst.ui.screens

/** Default content type for list items: every item reports none. */
object NoContentType : Function1<Any?, Any?> {
    /**
     * Always null, for every item including null ones.
     */
    override fun invoke(item: Any?): Nothing? = null
}
