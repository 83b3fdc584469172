/*
 * Stand-in for the task engine's scheduler. It keeps schedules (Schedule, with their intervals in
 * Periodic) and the tasks scheduled on them (Scheduled_Task, with their inputs in Task_Input) in
 * the database, so that what was scheduled can be read from the data. It runs no task itself.
 */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;

public class Scheduler {

    /** Adds the schedule's rows (a Schedule row and its Periodic row); the new SCHEDULE_ID. */
    public Long createSchedule(DataObject scheduleDO) throws DataAccessException {
        DataAccess.add(scheduleDO);
        return scheduleDO.getFirstRow("Schedule").getLong("SCHEDULE_ID");
    }

    /**
     * Schedules the template's task on the named schedule, in the pool, with the Task_Input rows of
     * taskInputDO, enabled. The three numbers tune how a running engine repeats and retries the
     * task; the stand-in runs no task and does not keep them.
     */
    public void scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, int retries, int retryInterval, int runs, String poolName)
            throws DataAccessException {
        Row schedule = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstRow("Schedule");
        if (schedule == null) {
            throw new DataAccessException("No such schedule: " + scheduleName, 0, null);
        }
        for (Row input : new ArrayList<Row>(taskInputDO.getAllRows())) {
            input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
            input.set("ENABLED", true);
            Row task = new Row("Scheduled_Task");
            task.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
            task.set("INSTANCE_ID", input.get("INSTANCE_ID"));
            task.set("TEMPLATE_NAME", templateName);
            task.set("POOL_NAME", poolName);
            taskInputDO.addRow(task);
        }
        DataAccess.add(taskInputDO);
    }
}
