-- ISCoreAudit on Derby: the tables of the audit logs that a database destination writes and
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
    AGE               DECIMAL(31),      -- the widest decimal Derby has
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
    PIPELINE          BLOB,
    PIPELINEFLAG      DECIMAL(3),
    SYSTEMDATA        BLOB,
    SYSTEMDATAFLAG    DECIMAL(3),
    AUDITEDPARENTID   CHAR(36),
    CLIENTAPPLICATION VARCHAR(128)
);

-- Documents (audit.type.DocumentRecordType).
CREATE TABLE WMDOCUMENT (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    DOCUMENTID        VARCHAR(128),
    DOCUMENTNAME      VARCHAR(128),
    STATUS            INTEGER,
    ENQUEUETIMESTAMP  TIMESTAMP,
    DOCUMENT          BLOB,
    EXTERNALSERVERID  VARCHAR(1040)
);

-- Service associations (audit.type.ServiceAssocRecordType).
CREATE TABLE WMSERVICEASSOC (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    EXTERNALID        VARCHAR(512)
);

-- Service custom fields (audit.type.ServiceCustomFldRecordType), whose STRINGVALUE length
-- AuditFieldType reads.
CREATE TABLE WMSERVICECUSTOMFLDS (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    FIELDNAME         VARCHAR(255),
    FIELDALIAS        VARCHAR(1024),
    FIELDINDEX        INTEGER,
    STRINGVALUE       VARCHAR(1024),
    NUMBERVALUE       DOUBLE PRECISION,
    DATEVALUE         TIMESTAMP,
    FIELDTYPE         INTEGER,
    INPUTFIELD        INTEGER
);

-- Service activity (audit.type.ServiceActivityRecordType), whose FULLMESSAGE length
-- AuditFieldType reads.
CREATE TABLE WMSERVICEACTIVITYLOG (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    ENTRYTYPE         INTEGER,
    FULLMESSAGE       VARCHAR(1024),
    BRIEFMESSAGE      VARCHAR(240),
    B2BUSER           VARCHAR(20),
    PROCESSSTEPCONTEXT CHAR(44)
);

-- Security events (audit.type.SecurityRecordType).
CREATE TABLE WMSECURITY (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    CLIENTID          VARCHAR(128),
    USERID            VARCHAR(64),
    TYPE              VARCHAR(64),
    MESSAGE           VARCHAR(512),
    RESULT            VARCHAR(32),
    CLIENTAPPLICATION VARCHAR(128),
    SERVICENAME       VARCHAR(256),
    REQUESTSIZE       DECIMAL(31)
);

-- Guaranteed delivery in (audit.type.TxInRecordType).
CREATE TABLE WMTXIN (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    TXSTATUS          DECIMAL(16),
    TXMSG             VARCHAR(128),
    TXERRMSG          VARCHAR(1024)
);

-- Guaranteed delivery out (audit.type.TxOutRecordType).
CREATE TABLE WMTXOUT (
    ROOTCONTEXTID     CHAR(36),
    PARENTCONTEXTID   CHAR(36),
    CONTEXTID         CHAR(36),
    MSGID             CHAR(36),
    SERVERID          VARCHAR(128),
    AUDITTIMESTAMP    TIMESTAMP,
    INSERTTIMESTAMP   TIMESTAMP,
    TXSTATUS          DECIMAL(16),
    TXMSG             VARCHAR(128),
    TXERRMSG          VARCHAR(1024)
);
