/*
 * Holds the shared enums for HTTP task kinds, request priorities and methods.
 */
package com.brabevel.core.api;

final public class ApiTypes {

    public enum HttpTaskType {
        DATA_TASK,
        DOWNLOAD_TASK,
        TILE_ARCHIVE_TASK
    }

    /**
     * Lower values mean more urgent, since NetworkPackage.compareTo orders by ascending value.
     */
    public enum HttpPriority {
        HIGHEST_PRIORITY(3),
        HIGH_PRIORITY(6),
        NORMAL_PRIORITY(9),
        LOW_PRIORITY(10);

        private final int priorityValue;

        HttpPriority(int priority) {
            this.priorityValue = priority;
        }

        public final int getVal() {
            return priorityValue;
        }
    }

    public enum HttpMethodType {
        HTTP_GET,
        HTTP_POST,
    }
}
