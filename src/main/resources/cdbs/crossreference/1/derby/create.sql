-- Cross reference on the embedded Derby database: the table of util.xref.XrefJDBCImpl, reached
-- through the "Xref" functional alias.

-- Native IDs of an application's objects mapped to canonical IDs; latch rows (echo suppression)
-- share the table, with native_id ' ' and latch_closed 'Y' or 'N'.
CREATE TABLE ATC_XREF (
    APP_ID              VARCHAR(255) NOT NULL,
    OBJ_NAME            VARCHAR(255) NOT NULL,
    NATIVE_ID           VARCHAR(255) NOT NULL,
    CANONICAL_ID        VARCHAR(255) NOT NULL,
    LATCH_CLOSED        CHAR(1)
);

CREATE INDEX ATC_XREF_NATIVE ON ATC_XREF (APP_ID, OBJ_NAME, NATIVE_ID);
CREATE INDEX ATC_XREF_CANONICAL ON ATC_XREF (APP_ID, OBJ_NAME, CANONICAL_ID);
