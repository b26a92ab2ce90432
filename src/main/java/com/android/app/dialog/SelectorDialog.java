/*
 * Shows a date picker opened at today's date and hands the chosen date back through BackData as
 * zero-padded text.
 */
package com.android.app.dialog;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

public class SelectorDialog {

    public interface BackData {
        void selectorBackData(String text);
    }

    /**
     * Shows a date picker starting at today; the picked date comes back as yyyy-MM-dd.
     */
    public static void showDateTimeSelector(Context context, int type, final BackData backData) {
        Calendar calendar = Calendar.getInstance();
        // The picker's month is zero-based, so month + 1 turns index 0 into 01; Locale.US keeps
        // the digits ASCII.
        new DatePickerDialog(context, (view, year, month, day) ->
                backData.selectorBackData(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
