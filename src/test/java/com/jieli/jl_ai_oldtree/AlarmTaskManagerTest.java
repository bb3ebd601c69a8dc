/*
 * Tests AlarmTaskManager against the real alarm database and a shadow AlarmManager. The test does
 * not move the clock: each tick fires the next scheduled alarm, idles the main looper and collects
 * the event text of each notify broadcast. This shows which alarm a tick delivers, whether rows
 * added later are seen after a delivery, and whether the repeating task is cancelled once the
 * table is empty.
 */
package com.jieli.jl_ai_oldtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jieli.jlAI.util.CommonUtil;
import com.jieli.jl_ai_oldtree.database.AlarmDBManager;
import com.jieli.jl_ai_oldtree.util.AlarmTaskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** AlarmTaskManager's rules: one alarm per tick inside (event-50s, event+60s), reload after delivery, stop when empty. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTaskManagerTest {

    @Test
    public void ticksDeliverOneAlarmInItsWindowReloadAndStop() {
        Application app = RuntimeEnvironment.getApplication();
        CommonUtil.setMainContext(app);
        AlarmDBManager db = AlarmDBManager.getInstance(app);
        // The database persists within the run, so it is emptied first to keep rows from other
        // tests out of the ticks.
        db.queryAlarmList(0, 0).forEach(a -> db.deleteAlarm(a.getId()));
        long now = System.currentTimeMillis();
        db.add(now + 40_000, "A");
        db.add(now + 70_000, "B");
        AlarmTaskManager manager = new AlarmTaskManager(app);
        manager.startAlarmTask(30_000, 7);
        // The manager schedules its repeating task through this AlarmManager, so its shadow gives
        // each tick's next alarm.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

        List<String> rung = new ArrayList<>();
        // A tick fires the next alarm, runs the resulting broadcast work and collects the event
        // text from each notify broadcast. It then clears the broadcasts so the next tick sees
        // only its own.
        Runnable tick = () -> {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if ("ai_speech_cmd_alarm_task_notify".equals(i.getAction())) {
                    rung.add(i.getBundleExtra("alarm_data").getString("alarm_event_text"));
                }
            }
            shadowOf(app).clearBroadcastIntents();
        };
        tick.run();
        // With the clock at now, A at +40 s is in its window, since now > 40 - 50 = -10 s. B at
        // +70 s is not, since its window opens at +20 s. Only one alarm is delivered per tick.
        assertEquals(List.of("A"), rung);
        // C at +30 s has a window that opened at -20 s, so the tick after the reload delivers it.
        db.add(now + 30_000, "C"); // seen because the delivery of A asked for a reload
        tick.run();
        tick.run(); // B is 70 s ahead: its window opens 50 s before
        assertEquals(List.of("A", "C"), rung);
        manager.release();
        db.queryAlarmList(0, 0).forEach(a -> db.deleteAlarm(a.getId()));
        // A new manager on the now empty table, so its first tick finds no alarm to deliver.
        manager = new AlarmTaskManager(app);
        manager.startAlarmTask(30_000, 7);
        tick.run(); // nothing left: the repeating task is cancelled
        assertNull(alarms.peekNextScheduledAlarm());
        manager.release();
    }
}
