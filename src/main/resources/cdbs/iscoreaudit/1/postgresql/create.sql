-- ISCoreAudit on PostgreSQL: the tables of the audit logs that a database destination writes and
-- AuditLogJDBCReader reads back. Each holds the columns every audit record has (contexts,
-- message id, server id, audit and insert times) and then the fields of its record type.

-- Errors (audit.type.ErrorRecordType).
CREATE TABLE WMERROR (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    ERRORMESSAGE      VARCHAR(1024),
    ERRSTACKTRACE     VARCHAR(2000),
    SERVICENAME       VARCHAR(256),
    SERVICESTACK      VARCHAR(256)
);

-- Sessions (audit.type.SessionRecordType).
CREATE TABLE WMSESSION (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    SESSIONSTATE      DECIMAL(16),
    USERID            VARCHAR(64),
    SESSIONNAME       VARCHAR(128),
    RPCS              DECIMAL(16),
    AGE               DECIMAL(64),
    SESSIONID         VARCHAR(64),
    CLIENTAPPLICATION VARCHAR(128)
);

-- Services (audit.type.ServiceRecordType).
CREATE TABLE WMSERVICE (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    CUSTOMCONTEXTID   VARCHAR(512),
    USERID            VARCHAR(64),
    RESUBMITTABLE     DECIMAL(10),
    DURATION          DECIMAL(10),
    SERVICENAME       VARCHAR(256),
    STATUS            DECIMAL(10) NOT NULL,
    ERRORMESSAGE      VARCHAR(1024),
    PIPELINE          BYTEA,
    PIPELINEFLAG      DECIMAL(3),
    SYSTEMDATA        BYTEA,
    SYSTEMDATAFLAG    DECIMAL(3),
    AUDITEDPARENTID   CHAR(36),
    CLIENTAPPLICATION VARCHAR(128)
);
