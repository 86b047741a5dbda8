package com.wm.app.b2b.server.indoubtresolver.jdbc;

public class MessageHistoryJDBCHandler {
}
