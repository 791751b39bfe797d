// Stand-in for the platform's kd.bos.schedule.api.ScheduleManager: switches schedules (sch_schedule) on and off.
package kd.bos.schedule.api;

public interface ScheduleManager {

    void enableSchedule(String scheduleId);

    void disableSchedule(String scheduleId);
}
