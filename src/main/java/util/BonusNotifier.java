/*
 * Drives a staged bonus through a status number in preferences. Statuses 0 and 2 schedule a bonus
 * push. markBonusShown acts only on 1 and 3, moving them to 2 and 4 and rolling new picks each
 * time. The four picks are stored as a comma-separated string of distinct numbers from 1 to 129.
 * init must run first, because scheduling uses the context it saves.
 */
package util;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.garvivo.android.mochipanmemo.common.AppPreferences;

/**
 * ボーナス（初回起動の1日後にひとつ、その後に4つ）の着せ替え
 */
public class BonusNotifier {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context, so the static field never holds an activity; scheduleNext
        // needs this field.
        appContext = context.getApplicationContext();
        // Any saved list that is not exactly four long, including the empty first-run value, is
        // replaced with fresh picks.
        if (getPendingBonusStamps().size() != 4) {
            pickBonusStamps();
        }
        scheduleNext();
    }

    /**
     * 次に受け取る4つ（付箋とキャラクターで同じ番号）
     */
    public static List<Integer> getPendingBonusStamps() {
        List<Integer> picks = new ArrayList<>();
        String saved = AppPreferences.getInstance().get4BonusStamp();
        if (!TextUtils.isEmpty(saved)) {
            for (String pick : saved.split(",")) {
                picks.add(Integer.valueOf(pick));
            }
        }
        return picks;
    }

    /**
     * ボーナスを見せたので次の段階へ
     */
    public static void markBonusShown(int localPushStatus) {
        if (localPushStatus == 1 || localPushStatus == 3) {
            AppPreferences.getInstance().setLocalPushStatus(localPushStatus + 1);
            pickBonusStamps();
            scheduleNext();
        }
    }

    private static void scheduleNext() {
        AppPreferences pref = AppPreferences.getInstance();
        int status = pref.getLocalPushStatus();
        if (status == 0 || status == 2) {
            // Due times count from the stored start: status 0 fires one day after it and status 2
            // three days after. A start at noon on day 1 gives noon on day 2, then noon on day 4.
            LocalPushScheduler.schedule(appContext, LocalPushScheduler.ACTION_BONUS,
                    pref.getLocalPushStartTime() + (status == 0 ? 1 : 3) * DAY_MS);
        }
    }

    // 0 番は最初から使えるので 1 番から選ぶ
    private static void pickBonusStamps() {
        Random random = new Random();
        List<Integer> picks = new ArrayList<>();
        while (picks.size() < 4) {
            // STICKY_RESOURCES has 130 entries, so picks fall in 1..129. A duplicate is discarded
            // and redrawn until four distinct numbers are held.
            int pick = 1 + random.nextInt(GachaManager.STICKY_RESOURCES.length - 1);
            if (!picks.contains(pick)) {
                picks.add(pick);
            }
        }
        AppPreferences.getInstance().set4BonusStamp(TextUtils.join(",", picks));
    }
}
