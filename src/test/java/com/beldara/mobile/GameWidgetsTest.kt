/*
 * Drives the in-game widgets of a started GameDriver and checks both what they show and what they
 * report to the engine. Engine traffic is captured by taking EngineCalls.mark() before an action
 * and reading EngineCalls.since(mark) after it, so an assertion sees only the calls that action
 * caused. One Dialog instance is shown in every style in turn, so each show has to replace the
 * views left by the previous one. Notifications and the loading screen are checked through their
 * static state and views after game.idle has run the posted UI work.
 */
package com.beldara.mobile

import android.text.InputType
import android.text.Spanned
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldara.EngineCalls
import com.beldara.GameDriver
import com.beldara.mobile.gui.Hud
import com.beldara.mobile.gui.Notification
import com.beldara.mobile.gui.dialogs.Dialog
import com.beldara.waitUntil
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.nvidia.devtech.dialogOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameWidgetsTest {
    /**
     * Robolectric does not lay views out by itself. Measuring with AT_MOST 2000 on both axes and
     * laying out at the measured size makes the RecyclerView bind its rows, so
     * findViewHolderForAdapterPosition returns holders instead of null.
     */
    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /**
     * Encodes text as windows-1251 and writes each byte as two lowercase hex digits. Bytes above
     * 0x7F come out as their unsigned value, and "a" gives 61. The engine-call assertions compare
     * typed text in this form.
     */
    private fun cp1251(text: String) = text.toByteArray(charset("windows-1251")).joinToString("") { "%02x".format(it) }

    @Test
    fun dialogsOfEveryStyleShowAndAnswerTheEngine() {
        GameDriver().use { game ->
            val a = game.activity
            val dialog = dialogOf(a)
            val main = a.findViewById<View>(R.id.sd_dialog_main)!!
            val positive = a.findViewById<View>(R.id.sd_button_positive)!!
            val negative = a.findViewById<View>(R.id.sd_button_negative)!!
            val recycler = a.findViewById<RecyclerView>(R.id.sd_dialog_list_recycler)!!
            val headers = (1..4).map { a.resources.getIdentifier("dialog_field$it", "id", a.packageName) }.map { a.findViewById<TextView>(it) }
            // Returns only the engine calls that one click caused, by bracketing the click with
            // mark and since.
            fun answer(button: View): List<String> {
                val mark = EngineCalls.mark()
                button.performClick()
                return EngineCalls.since(mark)
            }

            // Dialog id 1 in style 0, a plain message. The {RRGGBB} codes are stripped from both
            // caption and text, and the code inside the text becomes one color span.
            dialog.show(1, 0, "{FF0000}Правила", "Текст {00FF00}зелёный", "Ок", "")
            assertEquals(View.VISIBLE, main.visibility)
            assertEquals("Правила", a.findViewById<TextView>(R.id.sd_dialog_caption).text.toString())
            val content = a.findViewById<TextView>(R.id.sd_dialog_text).text as Spanned
            assertEquals("Текст зелёный", content.toString())
            // The six hex digits of the code get an opaque FF alpha, which gives 0xFF00FF00.
            assertEquals(0xFF00FF00.toInt(), content.getSpans(0, content.length, ForegroundColorSpan::class.java).single().foregroundColor)
            assertEquals("Ок", (positive as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text.toString() })
            // An empty second label hides the negative button.
            assertEquals(View.GONE, negative.visibility)
            // The response fields are: button (1 positive, 0 negative), dialog id, list row (-1
            // when there is none) and the text in hex, which is empty for a message.
            assertEquals(listOf("sendResponse 1 1 -1 "), answer(positive))
            assertEquals(View.GONE, main.visibility)

            dialog.show(2, 1, "Имя", "Введите имя", "Да", "Нет")
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.sd_dialog_input_layout).visibility)
            a.findViewById<EditText>(R.id.sd_dialog_input).setText("Иван")
            // The negative button still sends the typed text, and input styles report row -1.
            assertEquals(listOf("sendResponse 0 2 -1 ${cp1251("Иван")}"), answer(negative))
            // A list answered before any row is chosen sends no text from the dialog before it.
            dialog.show(8, 2, "Список", "Один", "Ок", "")
            // Style 2 is a list, and answering before a pick gives row -1 with empty text.
            assertEquals(listOf("sendResponse 1 8 -1 "), answer(positive))

            dialog.show(3, 3, "Пароль", "Введите пароль", "Да", "Нет")
            val input = a.findViewById<EditText>(R.id.sd_dialog_input)
            // Style 3 is the password input: the field masks its text, and its input type combines
            // the text class with the password variation.
            assertTrue(input.transformationMethod is PasswordTransformationMethod)
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, input.inputType)

            // The empty line between the two entries is dropped, which leaves 2 rows. List styles
            // hide the text layout.
            dialog.show(4, 2, "Список", "Один\n\nДва", "Выбрать", "Отмена")
            layout(recycler)
            assertEquals(2, recycler.adapter!!.itemCount)
            assertEquals(View.GONE, a.findViewById<View>(R.id.sd_dialog_text_layout).visibility)
            // The first click on row 1 happens outside the mark. Only the second click is checked,
            // and it answers with button 1, row 1 and that row's text.
            recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertEquals(listOf("sendResponse 1 4 1 ${cp1251("Два")}"), answer(recycler.findViewHolderForAdapterPosition(1)!!.itemView))

            // Style 5 reads its first line as column headers. Two tab-separated headers show two
            // header views and hide the other two, and the header line is not counted as a row.
            dialog.show(5, 5, "Игроки", "Имя\tУровень\nIvan\t5\t{FF0000}лишнее\nPetr", "Ок", "")
            layout(recycler)
            assertEquals(listOf("Имя", "Уровень"), headers.take(2).map { it.text.toString() })
            assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), headers.map { it.visibility })
            val row = recycler.findViewHolderForAdapterPosition(0)!!.itemView as android.view.ViewGroup
            val cells = (1..4).map { row.getChildAt(it) as TextView }
            // The first row has more cells than there are headers, and the third cell view stays
            // empty.
            assertEquals(listOf("Ivan", "5", ""), cells.take(3).map { it.text.toString() })
            // Each cell copies its column header's minimum width, which keeps the columns aligned.
            assertEquals(headers[0].minWidth, cells[0].minWidth)
            assertEquals(2, recycler.adapter!!.itemCount)
            // With no row picked, the positive button answers with row 0 and that row's first
            // cell.
            assertEquals(listOf("sendResponse 1 5 0 ${cp1251("Ivan")}"), answer(positive))

            // Style 4 has no header line: both lines become rows and every header view stays
            // hidden.
            dialog.show(6, 4, "Без шапки", "a\tb\nc\td", "Ок", "")
            layout(recycler)
            assertEquals(2, recycler.adapter!!.itemCount)
            assertTrue(headers.all { it.visibility == View.GONE })

            // The style 4 dialog is still open here, and answering it closes it.
            assertTrue(Dialog.IsOpen())
            answer(positive)
            // A style 0 dialog with empty text does not open, so the root stays hidden and IsOpen
            // stays false.
            dialog.show(7, 0, "Пусто", "", "Ок", "")
            assertEquals(View.GONE, main.visibility)
            assertFalse(Dialog.IsOpen())
        }
    }

    @Test
    fun notificationsFillEightSlotsQueueTheNinthAndShift() {
        GameDriver().use { game ->
            repeat(9) { Hud.getInstance().ShowNotification(7, "N$it", "текст", "Принять", "Отказ", 5) }
            // Running the looper places the notifications, so their slots can be read.
            game.idle()
            val slots = Notification.mNotifications
            assertEquals(8, slots.count { it != null })
            assertEquals(1, Notification.mQueuedNotifications.size)
            // Eight fill the slots and the ninth waits in the queue, yet the active count is 9
            // because it includes the queued one.
            assertEquals(9, Notification.mActiveNotifications)
            val queued = Notification.mQueuedNotifications.first
            val second = slots[1]

            fun button(n: Notification?, id: Int) =
                (Notification::class.java.getDeclaredField("mView").apply { isAccessible = true }.get(n) as View).findViewById<Button>(id)
            assertEquals("Отказ", button(slots[0], R.id.not_second_button).text.toString())
            // Each button tells the engine its id (first 1, second 0) with the title's bytes.
            val mark = EngineCalls.mark()
            button(slots[0], R.id.not_second_button).performClick()
            assertEquals(listOf("NotfButtonItnteraction 0 2 ${cp1251("N0")}"), EngineCalls.since(mark))

            // Closing slot 0 shifts the others down by one and moves the queued notification into
            // the freed last slot. This empties the queue and brings the count down to 8.
            assertSame(second, slots[0])
            assertSame(queued, slots[7])
            assertEquals(0, Notification.mQueuedNotifications.size)
            assertEquals(8, Notification.mActiveNotifications)
            button(slots[0], R.id.not_first_button).performClick()
            assertEquals("NotfButtonItnteraction 1 2 ${cp1251("N1")}", EngineCalls.since(mark).last())
            // Each one counts down its 5 s and closes itself, the promoted one too.
            game.idle(5_100)
            // After 5.1 s every slot is empty and the count is zero, so the timer of the promoted
            // notification also ran out within that time.
            assertTrue(slots.all { it == null })
            assertEquals(0, Notification.mActiveNotifications)
        }
    }

    @Test
    fun loadingScreenFollowsTheEngineStates() {
        GameDriver().use { game ->
            val a = game.activity
            val text = a.findViewById<TextView>(R.id.loadingText)
            val bar = a.findViewById<LinearProgressIndicator>(R.id.linearProgressIndicator)
            // Engine states 1 to 11 map to these texts in this order.
            val expected = listOf("Инициализация...", "Инициализация графики...", "Загрузка конфигураций...", "Загрузка карты мира...",
                "Загрузка транспорта...", "Загрузка персонажей...", "Загрузка оружия...", "Загрузка текстур...",
                "Загрузка звуков...", "Компиляция шейдеров...", "Подключение к серверу...")
            for (state in 1..11) {
                // The value passed with each state runs from 9 to 99, yet the bar stays
                // indeterminate.
                a.updateLoadingScreen(state, state * 9)
                game.idle()
                assertEquals(expected[state - 1], text.text.toString())
            }
            assertTrue(bar.isIndeterminate)
            // State 12 has no text of its own, so the last text stays on screen.
            a.updateLoadingScreen(12, 0)
            game.idle()
            assertEquals(expected.last(), text.text.toString())

            // Stage 1 hides the text, the bar and the image. waitUntil polls because the text is
            // not hidden within a single looper pass.
            a.hideLoadingScreen(1)
            waitUntil { text.visibility == View.GONE }
            assertEquals(View.GONE, bar.visibility)
            assertEquals(View.GONE, a.findViewById<View>(R.id.loadingImage).visibility)

            // Stage 2 removes the loading layout from the hierarchy and sets the requested
            // orientation to landscape.
            a.hideLoadingScreen(2)
            game.idle()
            assertNull(a.findViewById(R.id.loadscreen_main_layout))
            assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        }
    }
}
