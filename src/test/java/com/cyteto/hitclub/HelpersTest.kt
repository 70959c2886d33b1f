/*
 * Robolectric tests of the app's helpers: DateUtil's formatting, parsing and whole-year
 * difference, the Gson date adapters ApiClient exposes, SessionUtil's date fallbacks, and the
 * dialogs NetworkUtils and DialogUtil open. Dialog checks read the texts of the last dialog still
 * showing, through latestDialogTexts, so each check must come right after the call that opened its
 * dialog.
 */
package com.cyteto.hitclub

import com.google.gson.GsonBuilder
import java.util.Date
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /**
     * Builds exact instants from a full date-and-time pattern, so the tests can compare results to
     * the second.
     */
    private fun date(text: String) = DateUtil.stringToDate(text, "yyyy-MM-dd HH:mm:ss")

    @Test
    fun dateUtilFormatsParsesAndCountsWholeYears() {
        // Without a pattern, dateToString and stringToDate use the same day/month/year form, so
        // the text comes back unchanged.
        assertEquals("09/03/2020", DateUtil.dateToString(DateUtil.stringToDate("09/03/2020")))
        assertEquals("2020-03-09 10:11", DateUtil.dateToString(date("2020-03-09 10:11:12"), "yyyy-MM-dd HH:mm"))
        val birth = date("2000-03-10 12:00:00")
        // A year counts only once the anniversary is reached: a day short of the 20th gives 19,
        // the day itself gives 20, and swapping the two dates gives a negative count.
        assertEquals(19, DateUtil.diferencaEmAnos(birth, date("2020-03-09 12:00:00")))
        assertEquals(20, DateUtil.diferencaEmAnos(birth, date("2020-03-10 12:00:00")))
        assertEquals(-19, DateUtil.diferencaEmAnos(date("2020-03-09 12:00:00"), birth))
    }

    @Test
    fun apiDatesAreReadByLengthAndWrittenAsEpochMillis() {
        // The asserts below require Dates to be read from text whose form is told apart by its
        // length (date only, to the minute, or to the second) and to be written as epoch
        // milliseconds.
        val gson = GsonBuilder().registerTypeAdapter(Date::class.java, ApiClient.ser)
            .registerTypeAdapter(Date::class.java, ApiClient.deser).create()
        fun read(text: String) = gson.fromJson("\"$text\"", Date::class.java)
        assertEquals(date("2024-05-06 00:00:00"), read("2024-05-06"))
        assertEquals(date("2024-05-06 07:08:00"), read("2024-05-06 07:08"))
        assertEquals(date("2024-05-06 07:08:09"), read("2024-05-06 07:08:09"))
        val moment = date("2024-05-06 07:08:09")
        // toJson of a Date gives the bare millisecond number, not a quoted string.
        assertEquals(moment.time.toString(), gson.toJson(moment))
    }

    @Test
    fun sessionDatesFallBackTo1800AndCrExpiryToNull() {
        val session = SessionUtil(RuntimeEnvironment.getApplication())
        // A session with no stored update date reports midnight at the start of the year 1800, and
        // storing null goes back to that value.
        assertEquals(date("1800-01-01 00:00:00"), session.lastUpdate)
        session.setLastUpdate(date("2024-05-06 07:08:09"))
        assertEquals(date("2024-05-06 07:08:09"), session.lastUpdate)
        session.setLastUpdate(null as Date?)
        assertEquals(date("1800-01-01 00:00:00"), session.lastUpdate)
        assertNull(session.dataVencimentoCR)
        session.dataVencimentoCR = date("2027-05-31 15:00:00")
        // The CR expiry keeps only the day, so a time of day stored here reads back as midnight.
        assertEquals(date("2027-05-31 00:00:00"), session.dataVencimentoCR)
    }

    @Test
    fun httpErrorDialogShowsStatusAndServerMessage() {
        val context = RuntimeEnvironment.getApplication()
        // Response.error builds a failed response whose error body is the given text. A JSON body
        // shows its message field, and a plain body shows as it is.
        NetworkUtils.throwsHttpError(context, Response.error<Any>(500, """{"message":"Falha no servidor"}""".toResponseBody()))
        assertTrue(latestDialogTexts().containsAll(listOf("Erro 500", "Falha no servidor")))
        NetworkUtils.throwsHttpError(context, Response.error<Any>(503, "Em manutenção".toResponseBody()))
        assertTrue(latestDialogTexts().containsAll(listOf("Erro 503", "Em manutenção")))
    }

    @Test
    fun choiceDialogShowsItsMessage() {
        DialogUtil.showEscolherAcessoDialog(RuntimeEnvironment.getApplication(), "Acesso", "Entrar como?")
        // The choice dialog must show its title and message, with the two access choices as button
        // labels.
        assertTrue(latestDialogTexts().containsAll(listOf("Acesso", "Entrar como?", "Aluno", "Treinador")))
    }
}
