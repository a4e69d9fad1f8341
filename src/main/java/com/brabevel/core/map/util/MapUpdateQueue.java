/*
 * Holds an ordered queue of map update tasks without duplicates, where duplicates are judged by
 * the tasks' isEqual rather than equals. insert appends at the back, insertAtTop moves a task to
 * the front, and pop takes from the front. The copy-on-write list lets the loops here iterate over
 * a snapshot while other threads add or remove tasks.
 */
package com.brabevel.core.map.util;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.map.MapUpdateTask;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapUpdateQueue {
    private final String TAG = MapUpdateQueue.class.getSimpleName();
    private CopyOnWriteArrayList<MapUpdateTask> taskQueue = new CopyOnWriteArrayList<>();

    public void insert(MapUpdateTask task) {
        if (contains(task)) {
            Plog.w("Task " + task.toString() + " is already in queue - won't insert again.");
        } else {
            taskQueue.add(task);
        }
    }

    public void insertAtTop(MapUpdateTask task) {
        if (contains(task)) {
            // Drops every equal entry so the task ends up once, at index 0. Example: with A and B
            // queued and B' equal to B, the queue becomes B', A.
            taskQueue.removeIf(task::isEqual);
        }
        taskQueue.add(0, task);
    }

    public void removeTask(MapUpdateTask taskToRemove) {
        if (taskQueue.isEmpty()) {
            Plog.v("Remove task on an empty queue.");
        } else {
            // Removes by equals on the task object, unlike contains, which uses isEqual.
            taskQueue.remove(taskToRemove);
        }
    }

    public MapUpdateTask pop() {
        if (taskQueue.isEmpty()) {
            Plog.v("Popping from an empty queue.");
            return null;
        } else {
            try {
                return taskQueue.remove(0);
            } catch (IndexOutOfBoundsException e) {
                Plog.v("Popping from an empty queue.");
                return null;
            }
        }
    }

    public List<MapUpdateTask> getAllTasks() {
        // Returns a copy, so changing it does not alter the queue.
        return new ArrayList<>(taskQueue);
    }

    public boolean contains(MapUpdateTask task) {
        if (taskQueue.isEmpty()) {
            return false;
        }
        for (MapUpdateTask bufferedTask : taskQueue) {
            if (bufferedTask.isEqual(task)) {
                return true;
            }
        }
        return false;
    }

    public void removeAllTasksWithType(DataType typeToRemove) {
        if (taskQueue.isEmpty()) {
            Plog.v("Remove all task on an empty queue.");
        } else {
            List<MapUpdateTask> tasksToRemove = new ArrayList<>();
            for (MapUpdateTask bufferedTask : taskQueue) {
                if (bufferedTask.getType().equals(typeToRemove)) {
                    tasksToRemove.add(bufferedTask);
                }
            }
            // Matches are collected first and removed in one call, outside the iteration.
            taskQueue.removeAll(tasksToRemove);
        }
    }

    public boolean isEmpty() {
        return taskQueue.isEmpty();
    }

    public String allTasksToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("All tasks : \n");
        for (MapUpdateTask task : taskQueue) {
            sb.append(task.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    public void removeAllTasks() {
        taskQueue.clear();
    }
}
