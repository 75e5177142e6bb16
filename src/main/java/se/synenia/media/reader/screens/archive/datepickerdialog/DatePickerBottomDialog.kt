/*
 * Builds a bottom sheet entirely in code: a title, a DatePicker limited and preset from the
 * fragment arguments, and a Clear and an OK button. Builder writes the dates into the arguments
 * Bundle as ISO strings, and onCreateView parses them back, so the dialog should be made through
 * Builder; requireArguments throws when there are no arguments. Both listeners are optional, and
 * each button calls its listener, if one is set, and then dismisses the sheet.
 */
package se.synenia.media.reader.screens.archive.datepickerdialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.joda.time.LocalDate
import se.synenia.media.reader.base.R

/** A bottom sheet to pick a date between start and end, or to clear the date. */
class DatePickerBottomDialog : BottomSheetDialogFragment() {
    fun interface DatePickListener {
        fun onDatePicked(date: LocalDate)
    }

    fun interface ClearListener {
        fun onClear()
    }

    private var datePickListener: DatePickListener? = null
    private var clearListener: ClearListener? = null

    fun setDatePickListener(listener: DatePickListener) {
        datePickListener = listener
    }

    fun setClearListener(listener: ClearListener) {
        clearListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val args = requireArguments()
        val picker = DatePicker(context)
        // minDate and maxDate take epoch milliseconds, and toDate() gives the start of that day in
        // the device time zone.
        args.getString(ARG_START)?.let { picker.minDate = LocalDate.parse(it).toDate().time }
        args.getString(ARG_END)?.let { picker.maxDate = LocalDate.parse(it).toDate().time }
        // DatePicker months run from 0 to 11 and Joda's from 1 to 12, so a March date is set as
        // month 2.
        args.getString(ARG_SELECTED)?.let { LocalDate.parse(it) }?.let { picker.updateDate(it.year, it.monthOfYear - 1, it.dayOfMonth) }
        val buttons = LinearLayout(context).apply { gravity = Gravity.END }
        buttons.addView(Button(context).apply {
            setText(R.string.button_clear)
            // Clear calls the listener before dismissing; without a listener it only dismisses.
            setOnClickListener { clearListener?.onClear(); dismiss() }
        })
        buttons.addView(Button(context).apply {
            setText(android.R.string.ok)
            setOnClickListener {
                // Converts back from the picker, so picker month 0 becomes Joda month 1.
                datePickListener?.onDatePicked(LocalDate(picker.year, picker.month + 1, picker.dayOfMonth))
                dismiss()
            }
        })
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                // setTitleText must have been called, because the string id is read straight from
                // the arguments and a missing key reads as 0.
                setText(args.getInt(ARG_TITLE))
                setPadding(48, 32, 48, 0)
            })
            addView(picker)
            addView(buttons)
        }
    }

    class Builder {
        private val args = Bundle()

        /**
         * LocalDate.toString gives the yyyy-MM-dd form that LocalDate.parse in onCreateView reads
         * back.
         */
        fun setSelectedDate(date: LocalDate) = apply { args.putString(ARG_SELECTED, date.toString()) }

        fun setStart(date: LocalDate) = apply { args.putString(ARG_START, date.toString()) }

        fun setEnd(date: LocalDate) = apply { args.putString(ARG_END, date.toString()) }

        fun setTitleText(@StringRes text: Int) = apply { args.putInt(ARG_TITLE, text) }

        fun build() = DatePickerBottomDialog().also { it.arguments = args }
    }

    private companion object {
        const val ARG_SELECTED = "selected"
        const val ARG_START = "start"
        const val ARG_END = "end"
        const val ARG_TITLE = "title"
    }
}
