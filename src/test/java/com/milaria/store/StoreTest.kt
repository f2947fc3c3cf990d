/*
 * Exercises the store client's Firestore-shaped API against the StubServer set up by StubTest:
 * one-shot writes with merges and field transforms, batches and transactions, live document and
 * query listeners fed by another writer, a refresh racing a live patch, offline writes queued
 * until reconnect, and sign-out when the server forgets a token. Every test signs in first,
 * because the server answers its db and ws routes only for a known token. The listener tests
 * collect snapshots into a list, poll with until, and then assert on the last one.
 */
package com.milaria.store

import com.milaria.StubTest
import java.lang.management.ManagementFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest : StubTest() {
    private val db get() = FirebaseFirestore.getInstance()

    @Test fun writesAndReads() {
        val uid = signUp()
        val ref = db.collection("users").document(uid)
        await(ref.set(mapOf("a" to 1, "m" to mapOf("x" to 1, "y" to 2))))
        // The merge changes map m field by field, giving {a:1, b:"two", m:{x:1, y:3}}. The update
        // then raises m.x from 1 by 4 to 5 and deletes a, which leaves the map checked below;
        // whole numbers come back as Long.
        await(ref.set(mapOf("b" to "two", "m" to mapOf("y" to 3)), SetOptions.merge()))
        await(ref.update("m.x", FieldValue.increment(4), "a", FieldValue.delete()))
        var snap = await(ref.get())
        assertEquals(mapOf("b" to "two", "m" to mapOf("x" to 5L, "y" to 3L)), snap.data)
        assertNull(snap.get("a"))

        val other = db.collection("users").document()
        // One commit sets other to {n:1} and changes b to "three". The transaction then reads n=1
        // and writes 2.
        await(db.batch().set(other, mapOf("n" to 1)).update(ref, "b", "three").commit())
        await(db.runTransaction { t ->
            val n = t.get(other).getLong("n")!!
            t.update(other, "n", n + 1)
        })
        assertEquals(2L, await(other.get()).getLong("n"))
        assertEquals("three", await(ref.get()).getString("b"))

        await(other.delete())
        assertFalse(await(other.get()).exists())
        // An update of a missing document is refused.
        val refused = runCatching { await(other.update("n", 1)) }.exceptionOrNull() as FirebaseFirestoreException
        assertEquals(FirebaseFirestoreException.Code.NOT_FOUND, refused.code)
    }

    @Test fun liveDocumentSeesAnotherWriterWholeThenAsDeltas() {
        signUp()
        val path = "devices/live-doc"
        childSet(path, JSONObject().put("name", "Mina").put("online", true).put("battery", 80))
        val seen = ArrayList<Map<String, Any?>?>()
        // Errors and snapshots marked as from cache are skipped, so only snapshots with
        // server-sourced metadata are counted.
        val reg = db.document(path).addSnapshotListener { s, e -> if (e == null && !s!!.metadata.isFromCache) seen.add(s.data) }
        until { seen.isNotEmpty() }
        assertEquals(mapOf("name" to "Mina", "online" to true, "battery" to 80L), seen.last())
        // A second listener on the same document gets the last snapshot at once.
        var second: Map<String, Any?>? = null
        val reg2 = db.document(path).addSnapshotListener { s, _ -> second = s?.data }
        until { second != null }
        reg2.remove()

        // Without merge the document is replaced, so battery must vanish from the live copy as
        // well as online changing.
        childSet(path, JSONObject().put("name", "Mina").put("online", false))
        until { seen.last()?.get("online") == false }
        assertEquals(mapOf("name" to "Mina", "online" to false), seen.last())
        reg.remove()
    }

    @Test fun copyReadAfterOwnWriteNeverReplacesANewerLivePatch() {
        signUp()
        val path = "devices/after-write"
        childSet(path, JSONObject().put("dnsMode", "hostname"))
        val seen = ArrayList<Map<String, Any?>?>()
        val reg = db.document(path).addSnapshotListener { s, e -> if (e == null && !s!!.metadata.isFromCache) seen.add(s.data) }
        until { seen.isNotEmpty() }
        // The refresh's response waits on the clock's lock in the network interceptor, after the
        // server has read the document; meanwhile the child writes and the socket delivers it.
        val refresh = synchronized(TrustedClock) {
            val t = Thread { LkCore.Realtime.afterWrite(JSONArray().put(JSONObject().put("path", path))) }
            t.start()
            val threads = ManagementFactory.getThreadMXBean()
            // Waits until the thread MXBean reports the refresh thread is blocked on a lock this
            // thread owns, which means it is parked at the clock.
            until { threads.getThreadInfo(t.id)?.lockOwnerId == Thread.currentThread().id }
            // The merge adds a field after the refresh's read, and the next line waits for the
            // live listener to show it.
            childSet(path, JSONObject().put("actualDnsHost", "FAMILY.dns.example"), merge = true)
            until { seen.last()?.get("actualDnsHost") != null }
            t
        }
        // Leaving the synchronized block releases the refresh with its older copy. The final
        // assertion checks that this copy did not wipe actualDnsHost.
        refresh.join()
        idle()
        assertEquals(mapOf("dnsMode" to "hostname", "actualDnsHost" to "FAMILY.dns.example"), seen.last())
        reg.remove()
    }

    @Test fun liveQuerySeesAnotherWriterWholeThenAsDeltas() {
        signUp()
        val coll = "devices/live-q/events"
        childSet("$coll/a", JSONObject().put("at", 1).put("kind", "open"))
        childSet("$coll/b", JSONObject().put("at", 2).put("kind", "close"))
        val seen = ArrayList<List<Pair<String, Any?>>>()
        // Ordered by at descending with limit 2, the documents a (1) and b (2) give b, a. After c
        // (3) arrives, a falls outside the limit, giving c, b with b's merged kind.
        val q = db.collection(coll).orderBy("at", Query.Direction.DESCENDING).limit(2)
        val reg = q.addSnapshotListener { s, e -> if (e == null) seen.add(s!!.documents.map { it.id to it.get("kind") }) }
        until { seen.isNotEmpty() }
        assertEquals(listOf("b" to "close", "a" to "open"), seen.last())

        childSet("$coll/c", JSONObject().put("at", 3).put("kind", "lock"))
        childSet("$coll/b", JSONObject().put("kind", "closed"), merge = true)
        until { seen.last() == listOf("c" to "lock", "b" to "closed") }
        assertEquals(listOf("c", "b"), await(q.get()).documents.map { it.id })
        // This is a separate query without the limit, where only a still has kind "open".
        assertEquals(1, await(db.collection(coll).whereEqualTo("kind", "open").get()).size())
        reg.remove()
    }

    @Test fun offlineWriteIsKeptAndReadFallsBackToCache() {
        val uid = signUp()
        val ref = db.collection("users").document(uid)
        await(ref.set(mapOf("v" to 1)))
        assertEquals(1L, await(ref.get()).getLong("v"))

        // While away, the server drops every request unanswered, so the set stays pending and the
        // read falls back to the value 1 cached by the earlier get.
        stub.away = true
        val pending = ref.set(mapOf("v" to 2))
        val cached = await(ref.get())
        assertTrue(cached.metadata.isFromCache)
        assertEquals(1L, cached.getLong("v"))
        assertFalse(pending.isComplete)

        // Back: a new write queues behind the kept one, and both go out in their order.
        stub.away = false
        // Both writes must complete, and the server ending at 3 rather than 2 shows they went out
        // in order.
        val newer = ref.set(mapOf("v" to 3))
        LkCore.Realtime.reconnect()
        await(pending); await(newer)
        assertEquals(3L, stub.doc("users/$uid")!!.getLong("v"))
    }

    @Test fun unknownTokenSignsOutButKeepsAnonymous() {
        await(LkAuth.signInAnonymously())
        // The logout drops this token from the server's table, so the next request carries a token
        // the server no longer knows.
        call("/auth/logout", JSONObject(), LkAuth.token)
        // The read's result or failure is ignored. Only the user staying signed in as anonymous is
        // checked.
        runCatching { await(db.document("x/y").get()) }
        assertTrue(LkAuth.currentUser!!.isAnonymous)

        signUp()
        // For a signed-up account the same loss of token fails the read with UNAUTHENTICATED and
        // clears the current user.
        call("/auth/logout", JSONObject(), LkAuth.token)
        val e = runCatching { await(db.document("x/y").get()) }.exceptionOrNull() as FirebaseFirestoreException
        assertEquals(FirebaseFirestoreException.Code.UNAUTHENTICATED, e.code)
        assertNull(LkAuth.currentUser)
    }
}
