/*
 * Converts between Date and text with SimpleDateFormat and counts whole years between two dates.
 * The one-argument overloads read the shared mutable formatterDefault, so changing it affects
 * every caller.
 */
package com.cyteto.hitclub

import android.os.Build

import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object DateUtil {

    var formatterDefault = "dd/MM/yyyy"

    fun dateToString(date: Date) : String {
        // A new formatter is made on each call, using the default locale and time zone.
        val sdf = SimpleDateFormat(formatterDefault)
        return sdf.format(date)
    }

    /**
     * Converte a data para string especificando o formato a ser utilizado.
     *
     * @param date Date - data que será convertida para string
     * @param format String - especifica o formato que a data deve ser convertida
     * @return String - data formatada
     */
    fun dateToString(date: Date, format: String) : String {
        val sdf = SimpleDateFormat(format)
        return sdf.format(date)
    }

    @Throws(ParseException::class)
    fun stringToDate(date: String): Date {
        val sdf = SimpleDateFormat(formatterDefault)
        // parse throws ParseException when the text does not match the pattern.
        return sdf.parse(date)!!
    }

    fun stringToDate(date: String, format: String): Date {
        val sdf = SimpleDateFormat(format)
        return sdf.parse(date)!!
    }

    /**
     * Returns whole years from date1 to date2, negative when date2 is earlier. For example,
     * 10/03/2000 to 09/03/2020 gives 19.
     */
    fun diferencaEmAnos(date1: Date, date2: Date): Int {
        var diffAge: Int

        diffAge = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val d1 = LocalDateTime.ofInstant(date1.toInstant(), ZoneOffset.UTC).toLocalDate()
            val d2 = LocalDateTime.ofInstant(date2.toInstant(), ZoneOffset.UTC).toLocalDate()

            val period = Period.between(d1, d2)
            period.years
        } else {
            // On older platforms it subtracts the years, steps date1 forward by that many and
            // takes one off if date2 falls before the result. This branch uses the default time
            // zone, not UTC.
            val now: Calendar = GregorianCalendar()

            now.time = date1

            val dob: Calendar = Calendar.getInstance()

            dob.time = date2

            diffAge= dob.get(Calendar.YEAR)- now.get(Calendar.YEAR)
            now.add(Calendar.YEAR, diffAge)

            if(dob.before(now)){
                diffAge--
            }

            diffAge
        }

        return diffAge

    }

}
