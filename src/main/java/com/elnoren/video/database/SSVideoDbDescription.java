/*
 * Describes the schema of the three tables in "ssvideo.db". Each table class holds two parallel
 * arrays: the column at index i takes the type string at index i. Every type string starts with a
 * space, so joining a name and its type gives a column definition. The database adapter reads
 * these arrays through the T_Base methods, both to build CREATE TABLE statements and to add
 * missing columns on upgrade, so the two arrays must stay the same length and in the same order.
 */
package com.elnoren.video.database;

import android.provider.BaseColumns;

public class SSVideoDbDescription {
    /**
     * The adapter's helper passes the literal 1 as its version rather than reading this constant.
     */
    public static final int CURRENT_VERSION = 1;
    public static final String DB_NAME = "ssvideo.db";

    private SSVideoDbDescription() {
    }

    /**
     * Gives the adapter a common view of any table. BaseColumns contributes the _ID and _COUNT
     * names, which are not part of any COLUMNS array here, so no table gets those columns.
     */
    public static abstract class T_Base implements BaseColumns {
        /**
         * Private, so only the classes nested in this file can extend it.
         */
        private T_Base() {
        }

        public abstract String[] getColumns();

        public abstract String getTableName();

        public abstract String[] getTypes();
    }

    public static final class T_PlayList extends T_Base {
        public static final String CATEGORY_ID = "category_id";
        public static final String COVER_NAME = "cover_name";
        public static final String CURRENT_PLAY = "current_play";
        public static final String CURRENT_PLAY_TIME = "current_play_time";
        public static final String DATE = "date";
        public static final String M3U8_URL = "m3u8_url";
        public static final String PLAY_TIMES = "playtimes";
        public static final String REMOTE_COVER_URL = "remote_cover_url";
        public static final String SCORE = "score";
        public static final String SCORE_COUNT = "scoreCount";
        public static final String SERIES_ID = "series_id";
        public static final String SPEAKER = "speaker";
        public static final String TABLE_NAME = "play_list";
        public static final String VIDEO_ABSTRACT = "video_abstract";
        public static final String VIDEO_FILE_NAME = "video_file_name";
        public static final String VIDEO_ID = "video_id";
        public static final String VIDEO_LOCAL_PATH = "video_local_path";
        public static final String VIDEO_NAME = "video_name";
        public static final String VIDEO_TYPE = "video_type";
        /**
         * Eighteen columns matched one to one with the eighteen entries of TYPES; video_id is the
         * primary key.
         */
        public static final String[] COLUMNS = {VIDEO_ID, VIDEO_NAME, SPEAKER, "category_id", COVER_NAME, VIDEO_FILE_NAME, CURRENT_PLAY_TIME, VIDEO_TYPE, REMOTE_COVER_URL, VIDEO_LOCAL_PATH, M3U8_URL, SERIES_ID, CURRENT_PLAY, PLAY_TIMES, "date", SCORE, SCORE_COUNT, VIDEO_ABSTRACT};
        /**
         * Each NOT NULL type carries DEFAULT 0, which SQLite requires before ALTER TABLE can add
         * such a column to a table that already has rows. SQLite also cannot add a PRIMARY KEY
         * column that way, so the first column must exist from CREATE TABLE.
         */
        public static final String[] TYPES = {" VARCHAR PRIMARY KEY", " VARCHAR", " VARCHAR", " VARCHAR", " VARCHAR", " VARCHAR", " INTEGER NOT NULL  DEFAULT 0", " INTEGER NOT NULL  DEFAULT 0", " VARCHAR NOT NULL  DEFAULT 0", " VARCHAR", " VARCHAR NOT NULL  DEFAULT 0", " VARCHAR NOT NULL  DEFAULT 0", " INTEGER NOT NULL  DEFAULT 0", " VARCHAR", " VARCHAR", " VARCHAR DEFAULT 0", " VARCHAR DEFAULT 0", " VARCHAR"};

        public T_PlayList() {
            super();
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String[] getColumns() {
            return COLUMNS;
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String[] getTypes() {
            return TYPES;
        }
    }

    public static final class T_videoCategory extends T_Base {
        public static final String CATEGORY_ID = "category_id";
        public static final String CATEGORY_NAME = "category_name";
        public static final String TABLE_NAME = "video_category";
        /**
         * Two columns: category_id is the key and category_name goes with it, paired by index with
         * TYPES.
         */
        public static final String[] COLUMS = {CATEGORY_ID, CATEGORY_NAME};
        public static final String[] TYPES = {" VARCHAR PRIMARY KEY", " VARCHAR"};

        public T_videoCategory() {
            super();
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String[] getColumns() {
            return COLUMS;
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String[] getTypes() {
            return TYPES;
        }
    }

    public static final class T_localVideo extends T_Base {
        /**
         * These names are static but not final. COLUMNS copies their values when the class is
         * initialized, so assigning one later changes getTableName() or the field but not the
         * column list.
         */
        public static String SPEAKER = "speaker";
        public static String VIDEO_NAME = "video_name";
        public static String CATEGORY_ID = "category_id";
        public static String COVER_NAME = "cover_name";
        public static String VIDEO_ID = "video_id";
        public static String VIDEO_FILE_NAME = "video_file_name";
        public static String VIDEO_LOCAL_PATH = "video_local_path";
        public static String VIDEO_DOWNLOAD_STATUS = "video_download_status";
        public static String VIDEO_DOWNLOAD_PROGRESS = "video_download_progress";
        public static String VIDEO_DOWNLOAD_REMOTE_FILE_URL = "video_download_remote_file_url";
        public static String VIDEO_DOWNLOAD_REMOTE_COVER_URL = "video_download_remote_cover_url";
        public static String VIDEO_ABSTRACT = "video_abstract";
        public static String VIDEO_FILE_LENGTH = "video_file_length";
        public static String TABLE_NAME = "local_video";
        /**
         * Thirteen columns, each taking the TYPES entry at the same index when the table is
         * created or extended; video_id holds the primary key.
         */
        public static final String[] COLUMNS = {VIDEO_ID, VIDEO_NAME, VIDEO_FILE_LENGTH, SPEAKER, CATEGORY_ID, COVER_NAME, VIDEO_FILE_NAME, VIDEO_LOCAL_PATH, VIDEO_DOWNLOAD_STATUS, VIDEO_DOWNLOAD_PROGRESS, VIDEO_DOWNLOAD_REMOTE_FILE_URL, VIDEO_DOWNLOAD_REMOTE_COVER_URL, VIDEO_ABSTRACT};
        public static final String[] TYPES = {" VARCHAR PRIMARY KEY", " INTEGER NOT NULL DEFAULT 0", " VARCHAR", " VARCHAR", " VARCHAR", " VARCHAR", " VARCHAR", " VARCHAR", " INTEGER NOT NULL  DEFAULT 0", " INTEGER NOT NULL  DEFAULT 0", " VARCHAR DEFAULT 0", " VARCHAR DEFAULT 0", " VARCHAR"};

        public T_localVideo() {
            super();
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String[] getColumns() {
            return COLUMNS;
        }

        @Override // com.elnoren.video.database.SSVideoDbDescription.T_Base
        public String[] getTypes() {
            return TYPES;
        }
    }
}
