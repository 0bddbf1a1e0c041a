/*
 * Wraps the system AlarmManager behind IAlarmManagerCompat so callers schedule and cancel
 * PendingIntent alarms without touching the service directly. Both newInstance overloads return
 * the variant that registers either an alarm clock or an exact alarm allowed while idle. The
 * three-argument set hands off to the four-argument one with no show intent. Every variant extends
 * AlarmManagerCompatBase, which looks up the service once in its constructor and makes each call a
 * no-op when that lookup did not return an AlarmManager.
 */
package de.evlator.app;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlarmManager.AlarmClockInfo;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.NonNull;

public class AlarmManagerCompat {

    private AlarmManagerCompat() {
    }

    /**
     * Defaults to exact idle-allowed alarms rather than alarm clocks.
     */
    public static IAlarmManagerCompat newInstance(@NonNull Context ctx) {
        return newInstance(ctx, false);
    }

    public static IAlarmManagerCompat newInstance(@NonNull Context ctx, boolean useAlarmClockIfPossible) {
        // for Marshmallow and above use setExactAndAllowWhileIdle() to fire exactly at desired time
        return new AlarmManagerCompatMarshmallow(ctx, useAlarmClockIfPossible);
    }

    public interface IAlarmManagerCompat {
        void set(int aType, long aTriggerAtMsec, PendingIntent intent);

        void set(int aType, long aTriggerAtMsec, PendingIntent intent, PendingIntent alarmintent);
        void cancel(PendingIntent intent);
    }


    private static class AlarmManagerCompatMarshmallow extends AlarmManagerCompatBase {
        private final boolean aUseAlarmClockIfPossible;
        private AlarmManagerCompatMarshmallow(@NonNull Context ctx, boolean aUseAlarmClockIfPossible) {
            super(ctx);
            this.aUseAlarmClockIfPossible = aUseAlarmClockIfPossible;
        }

        @Override
        public void set(int aType, long aTriggerAtMsec, PendingIntent intent, PendingIntent alarmintent) {
            if(alarmManager != null) {
                // In alarm-clock mode aType is ignored and aTriggerAtMsec is read as wall-clock
                // time. alarmintent becomes the intent shown for the alarm, and it is null when
                // the caller used the three-argument set.
                if(aUseAlarmClockIfPossible) {
                    alarmManager.setAlarmClock(new AlarmClockInfo(aTriggerAtMsec, alarmintent), intent);
                } else {
                    // fire even in idle (aka: doze) mode at given time
                    alarmManager.setExactAndAllowWhileIdle(aType, aTriggerAtMsec, intent);
                }
            }
        }
    }


    private static class AlarmManagerCompatLollipop extends AlarmManagerCompatBase {
        private final boolean aUseAlarmClockIfPossible;
        private AlarmManagerCompatLollipop(@NonNull Context ctx, boolean aUseAlarmClockIfPossible) {
            super(ctx);
            this.aUseAlarmClockIfPossible = aUseAlarmClockIfPossible;
        }

        @Override
        public void set(int aType, long aTriggerAtMsec, PendingIntent intent, PendingIntent alarmintent) {
            if(alarmManager != null) {
                if(aUseAlarmClockIfPossible) {
                    alarmManager.setAlarmClock(new AlarmClockInfo(aTriggerAtMsec, alarmintent), intent);
                } else {
                    // Unlike setExactAndAllowWhileIdle, an exact alarm set this way may be
                    // deferred while the device idles.
                    alarmManager.setExact(aType, aTriggerAtMsec, intent);
                }
            }
        }
    }


    private static class AlarmManagerCompatKitKat extends AlarmManagerCompatBase {
        private AlarmManagerCompatKitKat(@NonNull Context ctx) {
            super(ctx);
        }

        @Override
        public void set(int aType, long aTriggerAtMsec, PendingIntent intent, PendingIntent alarmintent) {
            if(alarmManager != null) {
                alarmManager.setExact(aType, aTriggerAtMsec, intent);
            }
        }
    }


    @SuppressLint("NewApi")
    private static class AlarmManagerCompatBase implements IAlarmManagerCompat {
        AlarmManager alarmManager;

        private AlarmManagerCompatBase(@NonNull Context ctx) {
            Object aManager = ctx.getSystemService(Context.ALARM_SERVICE);
            // instanceof also rejects a null result, which leaves alarmManager null so that each
            // method below silently does nothing.
            if(aManager instanceof AlarmManager) {
                alarmManager = (AlarmManager) aManager;
            }
        }

        /**
         * Passes a null show intent; subclasses that override the four-argument set receive the
         * call here too.
         */
        @Override
        public void set(int aType, long aTriggerAtMsec, PendingIntent intent) {
            set(aType, aTriggerAtMsec, intent, null);
        }

        @Override
        public void set(int aType, long aTriggerAtMsec, PendingIntent intent, PendingIntent alarmintent) {
            if(alarmManager != null) {
                alarmManager.set(aType, aTriggerAtMsec, intent);
            }
        }

        @Override
        public void cancel(PendingIntent intent) {
            if(alarmManager != null) {
                // Removes alarms whose PendingIntent matches intent, so the caller must pass an
                // equivalent PendingIntent to the one given to set.
                alarmManager.cancel(intent);
            }
        }

    }


}
