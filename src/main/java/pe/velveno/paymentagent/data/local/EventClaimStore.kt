package pe.velveno.paymentagent.data.local

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Local deduplication ledger: a list of already-claimed event ids, so
 * that the same event claimed repeatedly is only granted once.
 *
 * [Ledger] names the kind of event the ledger tracks. Each value uses
 * its own key in the shared Preferences DataStore, so the notification
 * dedup space and the org-event dedup space never collide on the same
 * event id.
 *
 * The last [ClaimLedger.MAX_REMEMBERED] ids are kept in a serialized
 * string (newest appended at the tail).
 */
class EventClaimStore(
    context: Context,
    private val ledger: Ledger = Ledger.NOTIFICATIONS,
) {

    /** Which dedup space this store tracks. */
    enum class Ledger(val key: String) {
        /**
         * These strings are the persisted key names; renaming one orphans every claim already
         * stored under it.
         */
        NOTIFICATIONS("claimed_notification_ids"),
        ORG_EVENTS("claimed_org_event_ids"),
    }

    /**
     * Both ledgers share this single DataStore file and are separated only by key.
     */
    private val dataStore = context.applicationContext.eventClaimDataStore
    private val prefsKey: Preferences.Key<String> = stringPreferencesKey(ledger.key)

    /**
     * Atomically marks [id] as claimed.
     * Returns `true` when this was the first claim, or `false` when it
     * was already claimed.
     *
     * Fails OPEN on storage trouble: when the local ledger can't be read
     * or written, the claim is granted anyway and only a warning is
     * logged.
     */
    suspend fun claim(id: Long): Boolean {
        // A null from the ledger becomes a grant, so a storage failure can let the same id through
        // more than once.
        return claimOrNull(id) ?: run {
            Log.w(TAG, "Claim ledger unavailable for #$id; proceeding anyway")
            true
        }
    }

    /**
     * Like [claim] but refuses to guess: `true` = first claim, `false` =
     * already claimed, `null` = the ledger is unavailable and the caller
     * should decide.
     */
    suspend fun claimOrNull(id: Long): Boolean? {
        return try {
            var firstClaim = false
            // The read, duplicate check and write run inside one edit transaction, so two
            // concurrent claims of one id cannot both count as first.
            dataStore.edit { prefs ->
                val current = ClaimLedger.parse(prefs[prefsKey])
                val updated = ClaimLedger.claiming(current, id)
                firstClaim = updated != null
                if (updated != null) {
                    prefs[prefsKey] = ClaimLedger.serialize(updated)
                }
            }
            firstClaim
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as an unavailable ledger.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Claim ledger ${ledger.name} unavailable for #$id", e)
            null
        }
    }

    /** All claimed ids, oldest first. */
    suspend fun claimedIds(): List<Long> = dataStore.data
        .map { it[prefsKey] }
        .first()
        .let { ClaimLedger.parse(it) }

    companion object {
        private const val TAG = "EventClaimStore"
    }
}
