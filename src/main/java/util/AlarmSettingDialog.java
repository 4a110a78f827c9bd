/*
 * Shows a custom dialog to edit one memo's alarm: on or off, with or without sound, plus a date
 * and time. The fields start from the saved values. Yes writes all three values to preferences and
 * passes the on/off state to the listener; No only closes. Nothing here schedules or cancels an
 * alarm itself.
 */
package util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Calendar;

import org.garvivo.android.mochipanmemo.R;
import org.garvivo.android.mochipanmemo.common.AppPreferences;
import org.garvivo.android.mochipanmemo.common.ArtsDialog;

/**
 * メモアラームの設定ダイアログ
 */
public class AlarmSettingDialog {
    public interface AlarmDialogListener {
        void onResult(boolean status);

        void onCancel();
    }

    private final Activity activity;
    /**
     * The id under which every alarm value is read and written.
     */
    private final int widgetId;

    public AlarmSettingDialog(Activity activity, int widgetId) {
        this.activity = activity;
        this.widgetId = widgetId;
    }

    @SuppressLint("InflateParams")
    public void show(final AlarmDialogListener listener) {
        final AppPreferences pref = AppPreferences.getInstance();
        // The layout is inflated without a parent because the dialog hosts it; the lint
        // suppression covers that.
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_alarm_setting, null);
        final ArtsDialog dialog = new ArtsDialog(activity);
        dialog.setDialogContent(view);

        final ToggleButton toggleAlarm = view.findViewById(R.id.ToggleAlarm);
        final ToggleButton toggleSound = view.findViewById(R.id.ToggleAlarmSound);
        final DatePicker datePicker = view.findViewById(R.id.DatePickerAlarm);
        final TimePicker timePicker = view.findViewById(R.id.TimePickerAlarm);
        toggleAlarm.setChecked(pref.isMemoAlarm(widgetId));
        toggleSound.setChecked(pref.isMemoAlarmSound(widgetId));

        // 設定済みの時刻、なければ現在時刻
        final Calendar cal = Calendar.getInstance();
        // A saved time that is not in the future, including none at all, falls back to now. A past
        // alarm therefore reopens at the current time, not its old date.
        if (pref.getMemoAlarmTime(widgetId) > cal.getTimeInMillis()) {
            cal.setTimeInMillis(pref.getMemoAlarmTime(widgetId));
        }
        // Calendar and DatePicker both count months from 0, so values pass through unchanged.
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(true);
        timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(cal.get(Calendar.MINUTE));

        view.findViewById(R.id.ButtonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the time from the pickers on the same calendar, with seconds and then
                // milliseconds set to zero. Picking 9:30 stores exactly 9:30:00.000.
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getHour(), timePicker.getMinute(), 0);
                cal.set(Calendar.MILLISECOND, 0);
                pref.setMemoAlarm(widgetId, toggleAlarm.isChecked());
                pref.setMemoAlarmTime(widgetId, cal.getTimeInMillis());
                pref.setMemoAlarmSound(widgetId, toggleSound.isChecked());
                // The dialog closes before the listener runs, so the listener sees the saved
                // values and can open other UI.
                dialog.cancel();
                listener.onResult(toggleAlarm.isChecked());
            }
        });
        view.findViewById(R.id.ButtonNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                listener.onCancel();
            }
        });
        dialog.show();
    }
}
