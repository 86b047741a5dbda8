-- ISInternal on the embedded Derby database: the tables that the server's start uses.

-- The scheduler's user tasks (scheduler.ScheduleDB); times in START_AT, END_AT and RUN_AT are
-- milliseconds since 1970 (UTC).
CREATE TABLE IS_USER_TASKS (
    UUID                VARCHAR(64) NOT NULL PRIMARY KEY,
    DESCRIPTION         VARCHAR(4000),
    SERVICE             VARCHAR(1024),
    TARGET              VARCHAR(1024),
    RUNASUSER           VARCHAR(255),
    RUNFROMEND          INTEGER,
    TASKTYPE            INTEGER,
    STARTTIME           TIMESTAMP,
    ENDTIME             TIMESTAMP,
    TIMEINTERVAL        BIGINT,
    MONTHMASK           INTEGER,
    DAYOFWEEKMASK       INTEGER,
    DAYOFMONTHMASK      INTEGER,
    HOURMASK            INTEGER,
    MINUTEMASK          BIGINT,
    STATE               INTEGER,
    RUNNINGON           VARCHAR(1024),
    UUIDREF             VARCHAR(64),
    NEXTRUN             TIMESTAMP,
    LATENESS            BIGINT,
    LATENESSACTION      INTEGER,
    LASTERROR           VARCHAR(4000),
    LASTSTACKTRACE      CLOB,
    INPUTS              BLOB,
    INCLUDECLUSTERNODES VARCHAR(4000),
    INTERNALTASK        CHAR(1),
    START_AT            BIGINT,
    END_AT              BIGINT,
    RUN_AT              BIGINT
);
CREATE INDEX IS_USER_TASKS_RUN_AT ON IS_USER_TASKS (RUN_AT);
CREATE INDEX IS_USER_TASKS_UUIDREF ON IS_USER_TASKS (UUIDREF);

-- OAuth scopes (oauth.config.Scope); the scheduler's pool tests its connections on this table.
CREATE TABLE IS_OAUTH_SCOPE (
    SCOPE_NAME          VARCHAR(255) NOT NULL PRIMARY KEY,
    SCOPE_VALUE         CLOB
);
