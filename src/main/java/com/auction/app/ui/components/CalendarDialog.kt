/*
 * Shows a month calendar in a dialog and reports a picked date as a yyyyMMdd string. dayType
 * classifies a date by checking the fixed 2026 make-up workday set, then the holiday set, and
 * finally the day of the week. The grid's coloring and the dialog's click filter both rely on
 * dayType. CalendarDialog holds the shown year and 1-based month as state, changes them with the
 * arrow buttons, and passes them to CalendarGrid, which rebuilds its Monday-first cell list on
 * each composition. Only WEEKDAY cells can be picked, while the 今天 button sends today's date
 * whatever its type.
 */
package com.auction.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.auction.app.ui.theme.accentBlue
import com.auction.app.ui.theme.cardBg
import com.auction.app.ui.theme.textMuted
import com.auction.app.ui.theme.textPrimary
import com.auction.app.ui.theme.textSecondary
import com.auction.app.ui.theme.upRed
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Dates are yyyyMMdd strings matched exactly, so a date in any other year is never a holiday here
 * and is classified by its weekday alone.
 */
private val HOLIDAYS_2026 = setOf(
    "20260101","20260102",
    "20260214","20260216","20260217","20260218","20260219","20260220",
    "20260223","20260228","20260406","20260501","20260504","20260505",
    "20260509","20260619","20260925",
    "20261001","20261002","20261005","20261006","20261007","20260920","20261010"
)
/**
 * Every entry here also appears in HOLIDAYS_2026, and dayType tests this set first, so all five
 * come out as WORKDAY.
 */
private val WORKDAYS_2026 = setOf("20260214","20260228","20260509","20260920","20261010")

/**
 * Expects an 8-digit yyyyMMdd string. Shorter input makes substring throw, and non-digits make
 * toInt throw. Make-up workdays are checked first, so a date in both sets is reported as WORKDAY.
 */
fun dayType(dateStr: String): DayType {
    if (dateStr in WORKDAYS_2026) return DayType.WORKDAY
    if (dateStr in HOLIDAYS_2026) return DayType.HOLIDAY
    val cal = Calendar.getInstance()
    // Only year, month and day are set and the time of day stays at now, which does not change
    // DAY_OF_WEEK. Calendar months are 0-based, hence the -1.
    cal.set(dateStr.substring(0, 4).toInt(), dateStr.substring(4, 6).toInt() - 1, dateStr.substring(6, 8).toInt())
    val dow = cal.get(Calendar.DAY_OF_WEEK)
    return if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) DayType.WEEKEND else DayType.WEEKDAY
}

@Composable
fun CalendarDialog(
    initialDate: String,
    onDismiss: () -> Unit,
    onDateSelected: (String) -> Unit
) {
    // remember has no key, so initialDate is parsed only on first composition and later changes to
    // it don't move the shown month. Any length other than 8 keeps the current date.
    val cal = remember {
        Calendar.getInstance().apply {
            if (initialDate.length == 8) {
                set(initialDate.substring(0, 4).toInt(), initialDate.substring(4, 6).toInt() - 1, initialDate.substring(6).toInt())
            }
        }
    }
    var year by remember { mutableIntStateOf(cal.get(Calendar.YEAR)) }
    // Held as 1..12 to match the header text and CalendarGrid's format string.
    var month by remember { mutableIntStateOf(cal.get(Calendar.MONTH) + 1) }
    // Computed once while the dialog stays in composition, then compared as a plain string with
    // each cell's yyyyMMdd.
    val today = remember { SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().time) }

    // The confirm button passes today's date straight to onDateSelected, without the WEEKDAY check
    // that grid clicks go through.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDateSelected(today) }) { Text("今天", color = accentBlue) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = textMuted) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Wraps across years: from 2026 and month 1, a tap gives 2025 and month 12. The
                // right arrow mirrors this from 12 to 1.
                IconButton(onClick = {
                    if (month == 1) { year--; month = 12 } else month--
                }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, tint = textPrimary) }

                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("${year}年", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("${month}月", color = accentBlue, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }

                IconButton(onClick = {
                    if (month == 12) { year++; month = 1 } else month++
                }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textPrimary) }
            }
        },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // Week header
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Monday-first order. CalendarGrid's offset places day 1 under the column that
                    // matches its weekday.
                    listOf("一","二","三","四","五","六","日").forEach { label ->
                        val isWkend = label == "六" || label == "日"
                        Text(label, color = if (isWkend) textMuted else textSecondary,
                            fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Day grid
                CalendarGrid(year = year, month = month, today = today) { dateStr ->
                    if (dayType(dateStr) == DayType.WEEKDAY) {
                        // The grid already attaches clicks only to WEEKDAY cells, so this check
                        // repeats that rule at the caller.
                        onDateSelected(dateStr)
                    }
                }
            }
        },
        containerColor = cardBg
    )
}

@Composable
private fun CalendarGrid(year: Int, month: Int, today: String, onDayClick: (String) -> Unit) {
    val cal = Calendar.getInstance().apply { set(year, month - 1, 1) }
    val startDow = cal.get(Calendar.DAY_OF_WEEK)
    // Maps DAY_OF_WEEK (Sunday=1 to Saturday=7) to a Monday-first position from 1 to 7. For
    // example, Monday gives 1, Saturday gives 6 and Sunday gives 7.
    val offset = if (startDow == Calendar.SUNDAY) 7 else startDow - 1
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

    val cells = buildList<String?> {
        // Adds offset-1 blank cells before day 1. A month starting on Wednesday (DAY_OF_WEEK 4)
        // gives offset 3 and two blanks, so day 1 sits under 三. At most 6 blanks plus 31 days
        // makes 37 cells, which is six rows.
        repeat(offset - 1) { add(null) }
        for (d in 1..daysInMonth) {
            // Uses the same yyyyMMdd shape that dayType and today use, so lookups and the today
            // comparison match.
            add(String.format("%04d%02d%02d", year, month, d))
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(7),
        modifier = Modifier.heightIn(max = 300.dp)
    ) {
        itemsIndexed(cells) { _, dateStr ->
            if (dateStr == null) {
                // An empty square of the same size keeps the leading blanks aligned with the day
                // cells.
                Box(modifier = Modifier.aspectRatio(1f))
            } else {
                val type = dayType(dateStr)
                val isToday = dateStr == today

                val (bg, fg) = when (type) {
                    DayType.HOLIDAY -> Pair(upRed, Color.White)
                    DayType.WORKDAY -> Pair(Color(0xFFFF9800), Color.White)
                    DayType.WEEKEND -> Pair(Color.Transparent, textMuted)
                    // The today tint applies only to weekdays. A today that is a holiday, workday
                    // or weekend keeps its type color and only gets bold text.
                    DayType.WEEKDAY -> if (isToday) Pair(accentBlue.copy(alpha = 0.2f), textPrimary)
                                        else Pair(Color.Transparent, textPrimary)
                }

                // Characters 6 to 8 hold the day of month written by the format above.
                val day = dateStr.substring(6, 8).toIntOrNull() ?: 0

                // Only WEEKDAY cells get a click handler, so holidays, weekends and make-up
                // workdays can't be tapped.
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(bg)
                        .then(
                            if (type == DayType.WEEKDAY) Modifier.clickable { onDayClick(dateStr) }
                            else Modifier
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text("$day", color = fg, fontSize = 13.sp,
                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
}
