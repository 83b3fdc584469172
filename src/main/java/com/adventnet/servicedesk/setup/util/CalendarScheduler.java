package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;

import java.util.Arrays;

/**
 * The application's schedules, kept by the task engine's scheduler, by name.
 */
public class CalendarScheduler {

    private static final Scheduler SCHEDULER = new Scheduler();

    public static Scheduler getScheduler() {
        return SCHEDULER;
    }

    private static Criteria byName(String scheduleName) {
        return new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
    }

    /** Deletes the schedule; its interval, tasks and task inputs go with it. */
    public static void deleteSchedule(String scheduleName) throws Exception {
        ResourcesUtil.getInstance().delete(byName(scheduleName));
    }

    /** Whether a task input of the schedule is enabled. */
    public static boolean isScheduleEnabled(String scheduleName) throws Exception {
        Criteria enabled = byName(scheduleName).and(Column.getColumn("Task_Input", "ENABLED"), true, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get(Arrays.asList("Schedule", "Task_Input"), enabled).containsTable("Task_Input");
    }

    public static void disableTaskInputForSchedule(String scheduleName) throws Exception {
        setTaskInputsEnabled(scheduleName, false);
    }

    /** Enables or disables the task inputs of the schedule; the number of them. */
    public static int setTaskInputsEnabled(String scheduleName, boolean enabled) throws Exception {
        Object scheduleId = DBUtilities.getInstance().getResultObject("Schedule", byName(scheduleName), "SCHEDULE_ID");
        UpdateQueryImpl query = new UpdateQueryImpl("Task_Input");
        query.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        query.setUpdateColumn("ENABLED", enabled);
        return ResourcesUtil.getInstance().update(query);
    }
}
