// Stand-in for the platform's kd.bos.service.ServiceFactory: the platform services asked for by type; here the
// schedule manager, which sets the status of the stored schedule in a transaction of its own.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        if (type != ScheduleManager.class) {
            throw new IllegalArgumentException("no platform service " + type.getName());
        }
        return new ScheduleManager() {
            public void enableSchedule(String scheduleId) {
                setStatus(scheduleId, "1");
            }

            public void disableSchedule(String scheduleId) {
                setStatus(scheduleId, "0");
            }
        };
    }

    private static void setStatus(String scheduleId, String status) {
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject schedule = BusinessDataServiceHelper.loadSingle(scheduleId, "sch_schedule");
            if (schedule != null) {
                schedule.set("status", status);
                SaveServiceHelper.save(new DynamicObject[]{schedule});
            }
        }
    }
}
