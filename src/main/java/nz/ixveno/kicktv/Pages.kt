/*
 * Paged loader whose Compose-observable items, loading, error and more drive a list UI. load
 * launches a fetch in the given scope and either appends the next page or restarts from page 1 on
 * reset, deduplicating by key. A reset cancels any request in flight, while a plain call is
 * ignored during loading or once more is false.
 */
package nz.ixveno.kicktv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * An endless list loaded page by page. The [key] drops duplicate records when pages overlap.
 */
class Pages<T>(
    private val scope: CoroutineScope,
    private val key: (T) -> String,
    private val fetch: suspend (page: Int) -> List<T>,
) {
    var items by mutableStateOf(emptyList<T>())
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var more by mutableStateOf(true)
        private set

    private var page = 0
    private var request: Job? = null

    fun load(reset: Boolean = false) {
        if (!reset && (loading || !more)) return
        request?.cancel()
        loading = true
        error = null
        request = scope.launch {
            try {
                // page only advances after a successful fetch, so a failed or cancelled load asks
                // for the same page again.
                val next = if (reset) 1 else page + 1
                val fetched = fetch(next)
                val base = if (reset) emptyList() else items
                // distinctBy keeps the first occurrence, so a record already shown wins over its
                // repeat on a later overlapping page.
                items = (base + fetched).distinctBy(key)
                // With little new even though the page was full: end of list. Prevents the
                // grid from counting pages forever.
                more = fetched.size >= 30 && items.size > base.size
                page = next
            } catch (e: Exception) {
                // A cancellation from a reset is rethrown so it ends the coroutine instead of
                // being shown as an error.
                if (e is CancellationException) throw e
                error = e.friendlyMessage()
            } finally {
                // A superseded call must not clear the loading indicator of its successor.
                if (request === coroutineContext[Job]) loading = false
            }
        }
    }
}
