package com.wm.app.jdbc.resources;

/**
 * Resource bundle for shipped JDBC function aliases. This resource bundle should be internalized.
 */
public class JDBCFunctionResourceBundle_en extends JDBCFunctionResourceBundle
{
        // Intentionally Empty
}
