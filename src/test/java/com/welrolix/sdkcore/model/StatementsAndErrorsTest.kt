/*
 * Checks statement models and two error classes without any network. Statements take timestamps
 * from SystemUtil's synced clock in creation order and carry a StatementScope; scopes are found by
 * name and serialised through ScopeSerializer; errors are classified by code, reason and
 * description. Both the utils NRError and the types NRError (imported as TypesError) are covered,
 * and toNRError maps kinds of Throwable to error codes.
 */
package com.welrolix.sdkcore.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.SystemUtil
import com.welrolix.sdkcore.utils.toNRError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import com.welrolix.sdkcore.types.NRError as TypesError

@RunWith(RobolectricTestRunner::class)
class StatementsAndErrorsTest {

    @Test
    fun statementsTakeSyncedTimeAndScopes() {
        // Strictly increasing timestamps are required even for objects created back to back, which
        // relies on the synced clock never returning the same value twice.
        val before = SystemUtil.syncedCurrentTimeMillis()
        val system = SystemStatement("hi")
        val notifiable = NotifiableSystemStatement(arrayListOf("n"), "t")
        val removable = RemovableSystemStatement(arrayListOf("r"), "t", StatementScope.HandoverScope)
        assertTrue(before < system.timestamp && system.timestamp < notifiable.timestamp && notifiable.timestamp < removable.timestamp)
        // A statement built without a scope reports UnknownScope.
        assertEquals(StatementScope.UnknownScope, system.scope)
        assertEquals(StatementScope.HandoverScope, removable.scope)
        // setScope returns the same instance, so calls can be chained.
        assertSame(system, system.setScope(StatementScope.BoldScope))
        assertEquals(StatementScope.BoldScope, system.scope)
        // The scope is left out of Gson output, so plain Gson does not carry it through a round
        // trip.
        assertFalse(Gson().toJson(system).contains("scope"))

        // Only HandoverScope and BoldScope count as live.
        assertEquals(listOf(true, true, false, false),
            listOf(StatementScope.HandoverScope, StatementScope.BoldScope, StatementScope.NanoBotScope, StatementScope.UnknownScope).map { it.isLive() })
        StatementPostStatus().run {
            // A new post status starts as StatusPending and stamps its time from the same clock,
            // later than every statement above.
            assertEquals(StatusPending, status)
            assertTrue(timestamp > removable.timestamp)
        }
    }

    @Test
    fun scopesAreFoundAndSerialized() {
        // Only an exact, case-sensitive name matches; a lowercase name returns the given default,
        // and so does UnknownScope, which is treated as not found.
        assertEquals(StatementScope.NanoBotScope, StatementScope.find("NanoBotScope", StatementScope.BoldScope))
        assertEquals(StatementScope.BoldScope, StatementScope.find("nanobotscope", StatementScope.BoldScope))
        assertEquals(StatementScope.HandoverScope, StatementScope.find("UnknownScope", StatementScope.HandoverScope))

        val gson = GsonBuilder().registerTypeAdapter(StatementScope::class.java, ScopeSerializer()).create()
        val json = gson.toJson(StatementScope.HandoverScope)
        // The serializer wraps the scope name in an object under the key scope.
        assertEquals("""{"scope":"HandoverScope"}""", json)
        assertEquals(StatementScope.HandoverScope, gson.fromJson(json, StatementScope::class.java))
        // A missing scope key, or a null element passed straight to deserialize, yields
        // UnknownScope rather than a default.
        assertEquals(StatementScope.UnknownScope, gson.fromJson("{}", StatementScope::class.java))
        assertEquals(StatementScope.UnknownScope, ScopeSerializer().deserialize(null, null, null))
    }

    @Test
    fun errorsAreClassified() {
        // Either the code ConversationCreationError or the reason ConversationNotFound marks a
        // conversation error; a default error is neither.
        assertTrue(NRError(NRError.ConversationCreationError).isConversationError())
        assertTrue(NRError(NRError.GeneralError, NRError.ConversationNotFound).isConversationError())
        assertFalse(NRError().isConversationError())

        // ConnectionException followed by NotAvailable counts whether the pair sits in code and
        // reason or in reason and description; code plus description with another reason between
        // them does not count.
        assertTrue(NRError(NRError.ConnectionException, NRError.NotAvailable, null).isServerConnectionNotAvailable())
        assertTrue(NRError(NRError.GeneralError, NRError.ConnectionException, NRError.NotAvailable).isServerConnectionNotAvailable())
        assertFalse(NRError(NRError.ConnectionException, NRError.Unknown, NRError.NotAvailable).isServerConnectionNotAvailable())

        // TimeOutError as the code, or ConnectionException as the reason, makes a connection
        // error; ConnectionException only as the description does not.
        assertTrue(NRError(NRError.TimeOutError).isConnectionError())
        assertTrue(NRError(NRError.GeneralError, NRError.ConnectionException, null).isConnectionError())
        assertFalse(NRError(NRError.GeneralError, NRError.Unknown, NRError.ConnectionException).isConnectionError())

        // The Throwable constructor sets ExceptionError as the code and the message as the reason.
        val fromException = NRError(IllegalStateException("boom"))
        assertEquals(NRError.ExceptionError, fromException.errorCode)
        assertEquals("boom", fromException.reason)
        // Copying keeps code, reason and description and adds data; toString prints the first
        // three but not data.
        val copy = NRError(fromException, "data")
        assertEquals(listOf(NRError.ExceptionError, "boom", null, "data"), listOf(copy.errorCode, copy.reason, copy.description, copy.data))
        assertEquals("errorCode: [exception_error], reason: [boom], description: [null]", copy.toString())
        // The JSON key error is read into description.
        assertEquals("gone", Gson().fromJson("""{"error":"gone"}""", NRError::class.java).description)
    }

    @Test
    fun throwablesBecomeErrors() {
        // An IOException becomes ConnectionException and is also classified as server connection
        // not available.
        IOException("refused").toNRError().run {
            assertEquals(NRError.ConnectionException, errorCode)
            assertTrue(isServerConnectionNotAvailable())
        }
        assertEquals(NRError.OutOfMemoryError, OutOfMemoryError("full").toNRError().errorCode)
        // Other exceptions become GeneralError with the message as the description, whereas the
        // Throwable constructor puts it in the reason.
        IllegalArgumentException("bad").toNRError().run {
            assertEquals(NRError.GeneralError, errorCode)
            assertEquals("bad", description)
        }
    }

    @Test
    fun typesErrorsAreClassified() {
        // The types version exposes isConversationError as a property with the same code and
        // reason rules.
        assertTrue(TypesError(TypesError.ConversationCreationError).isConversationError)
        assertTrue(TypesError(TypesError.GeneralError, TypesError.ConversationNotFound).isConversationError)
        assertFalse(TypesError().isConversationError)
        TypesError.emptyError().run {
            assertEquals(TypesError.EmptyError, errorCode)
            assertEquals(TypesError.Unknown, reason)
        }
        // Unlike the utils class, the types Throwable constructor leaves the reason null and puts
        // the message in the description.
        TypesError(IOException("io")).run {
            assertEquals(listOf(TypesError.ExceptionError, null, "io"), listOf(errorCode, reason, description))
        }
        // The expected value shows that copying a two-string error leaves d as the description
        // with a null reason, and that data 5 is attached; equality compares all four fields.
        val copy = TypesError(TypesError("c", "d"), 5)
        assertEquals(TypesError("c", null, "d", 5), copy)
        // data(null) yields an error whose data is cleared.
        assertNull(copy.data(null).data)
        assertEquals("x", Gson().fromJson("""{"error":"x"}""", TypesError::class.java).description)
    }
}
